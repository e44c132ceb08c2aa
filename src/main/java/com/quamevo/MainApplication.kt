/*
 * Builds the React host lazily from the autolinked package list plus AppUpdatePackage, and loads
 * React Native when the application starts.
 */
package com.quamevo

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Appended to the autolinked list so the updater, date picker and clipboard modules are
          // available to JS.
          add(AppUpdatePackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
