package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * React Native's Gradle plugin generates this class into each app; with no Gradle here the project
 * holds it. No third-party native packages are linked, so it lists React Native's core package only.
 */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage> = mutableListOf(MainReactPackage())
}
