/*
 * A React Native module that lets JS put plain text on the Android clipboard and settles the given
 * promise with the outcome.
 */
package com.quamevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ClipboardModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  /**
   * JS and the package's module map find this module under this name.
   */
  override fun getName() = "KftClipboard"

  /**
   * Puts the text on the system clipboard as plain text and resolves null.
   */
  @ReactMethod
  fun setString(text: String, promise: Promise) {
    try {
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
      promise.resolve(null)
    } catch (error: Exception) {
      // Any failure, including a failed service cast, rejects with one fixed code; a null
      // exception message falls back to a default text.
      promise.reject("CLIPBOARD_FAILED", error.message ?: "无法复制到剪贴板")
    }
  }
}
