/*
 * Exposes three native modules to React Native (the updater, the date picker and the clipboard)
 * and supplies no view managers. MainApplication appends it to the package list.
 */
package com.quamevo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AppUpdatePackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(AppUpdateModule(context), DatePickerModule(context), ClipboardModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
