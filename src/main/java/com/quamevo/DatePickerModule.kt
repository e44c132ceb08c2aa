/*
 * Shows the platform date picker dialog over the current activity. The promise resolves with the
 * chosen date as yyyy-MM-dd, or with null when the dialog is cancelled.
 */
package com.quamevo

import android.app.DatePickerDialog
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DatePickerModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  override fun getName() = "KftDatePicker"

  @ReactMethod
  fun pick(initialDate: String, promise: Promise) {
    // The dialog must be built and shown on the UI thread.
    context.runOnUiQueueThread {
      try {
        val activity = context.currentActivity
          ?: throw IllegalStateException("当前页面不可用，请重试")
        val calendar = Calendar.getInstance()
        // An empty string leaves the calendar at the current date.
        if (initialDate.isNotEmpty()) {
          // Non-lenient parsing makes an impossible date such as 2023-02-30 throw, which rejects
          // the promise.
          val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { isLenient = false }
            .parse(initialDate)
          requireNotNull(parsed) { "日期格式无效" }
          calendar.time = parsed
        }

        val dialog = DatePickerDialog(
          activity,
          { _, year, month, day ->
            promise.resolve(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
          },
          calendar.get(Calendar.YEAR),
          calendar.get(Calendar.MONTH),
          calendar.get(Calendar.DAY_OF_MONTH),
        )
        dialog.setOnCancelListener { promise.resolve(null) }
        dialog.show()
      } catch (error: Exception) {
        promise.reject("DATE_PICKER_FAILED", error.message ?: "无法打开日期选择器")
      }
    }
  }
}
