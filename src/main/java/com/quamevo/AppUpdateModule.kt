/*
 * Downloads an update APK over HTTPS into the cache directory, checks it, and later hands it to
 * the system installer. download streams into a part file while hashing it, and checks the byte
 * count, the SHA-256, the package name, the version name and a higher version code. Only then does
 * it rename the file to update.apk and record the hash in verifiedHash. install rehashes
 * update.apk and proceeds only if the result matches. Both jobs run on one single-thread executor,
 * so they never overlap, and percentage progress reaches JS as AppUpdateProgress events.
 */
package com.quamevo

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdateModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  /**
   * A getter, so the File is rebuilt from the current cacheDir on every access.
   */
  private val directory get() = File(context.cacheDir, "app-update")
  private val apk get() = File(directory, "update.apk")
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Set on the calling thread before the job is queued and cleared in download's finally block, so
   * it covers queued as well as running downloads.
   */
  private val downloading = AtomicBoolean(false)
  /**
   * Non-null only after a download passed every check. It is cleared once a new download passes
   * its argument checks, so a stale hash never vouches for a replaced file.
   */
  @Volatile private var verifiedHash: String? = null

  override fun getName() = "AppUpdater"

  @ReactMethod
  fun download(url: String, sha256: String, size: Double, version: String, promise: Promise) {
    // A second call while the flag is set is rejected at once instead of being queued.
    if (!downloading.compareAndSet(false, true)) {
      promise.reject("DOWNLOAD_BUSY", "安装包正在下载，请稍候")
      return
    }
    executor.execute {
      val part = File(directory, "update.part.apk")
      var connection: HttpURLConnection? = null
      try {
        // A malformed URL throws here and is reported through the catch block like any other
        // failure.
        require(URL(url).protocol == "https") { "安装包下载地址必须使用 HTTPS" }
        require(Regex("[a-fA-F0-9]{64}").matches(sha256)) { "安装包校验值无效" }
        require(size > 0 && size <= Int.MAX_VALUE && size == size.toLong().toDouble()) { "安装包大小无效" }
        if (!directory.exists() && !directory.mkdirs()) throw IllegalArgumentException("无法创建安装包缓存目录")
        // Requires 10 MiB of headroom beyond the package itself.
        require(directory.usableSpace > size + 10 * 1024 * 1024) { "存储空间不足，请清理后重试" }
        verifiedHash = null
        if (apk.exists() && !apk.delete()) throw IllegalArgumentException("无法清理旧安装包")

        connection = (URL(url).openConnection() as HttpURLConnection).apply {
          connectTimeout = 30_000
          readTimeout = 60_000
          // With redirects off, any 3xx answer fails the HTTP 200 check below.
          instanceFollowRedirects = false
        }
        require(connection.responseCode == HttpURLConnection.HTTP_OK) {
          "下载失败（HTTP ${connection.responseCode}），请重新下载"
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        var lastProgress = -1
        connection.inputStream.use { input ->
          part.outputStream().buffered().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              val read = input.read(buffer)
              if (read == -1) break
              total += read
              // Aborts as soon as the stream exceeds the declared size rather than after reading
              // it all.
              if (total > size.toLong()) throw IllegalArgumentException("安装包大小与发布信息不符")
              output.write(buffer, 0, read)
              digest.update(buffer, 0, read)
              // For size 1000 and total 250 this gives 25. An event is emitted only when the value
              // changes, so at most 101 events are sent.
              val progress = (total * 100 / size.toLong()).toInt()
              if (progress != lastProgress) {
                lastProgress = progress
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                  .emit("AppUpdateProgress", progress)
              }
            }
          }
        }
        // Catches a stream that ended early.
        if (total != size.toLong()) throw IllegalArgumentException("安装包下载不完整，请重新下载")

        // Produces lowercase hex, so the comparison ignores case to accept uppercase input.
        val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actualHash.equals(sha256, ignoreCase = true)) {
          throw IllegalArgumentException("安装包校验失败，请重新下载")
        }
        val info = context.packageManager.getPackageArchiveInfo(part.absolutePath, 0)
          ?: throw IllegalArgumentException("安装包格式无效")
        require(info.packageName == context.packageName && info.versionName == version) {
          "安装包与当前应用或发布版本不匹配"
        }
        val current = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28. Older releases fall back to the int
        // versionCode.
        val packageVersion = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        val installedVersion = if (Build.VERSION.SDK_INT >= 28) current.longVersionCode else current.versionCode.toLong()
        require(packageVersion > installedVersion) { "安装包版本未高于当前版本，请联系管理员" }
        // The final name appears only after every check passes, so update.apk is never a partly
        // written or unchecked file.
        if (!part.renameTo(apk)) throw IllegalArgumentException("无法保存安装包")
        verifiedHash = actualHash
        promise.resolve(null)
      } catch (error: Exception) {
        // Any failure discards the part file. If it happens after the old APK was deleted, no
        // installable file remains and install will refuse.
        part.delete()
        promise.reject("DOWNLOAD_FAILED", error.message ?: "下载失败，请重新下载")
      } finally {
        connection?.disconnect()
        downloading.set(false)
      }
    }
  }

  @ReactMethod
  fun install(promise: Promise) {
    executor.execute {
      try {
        // Refuses while a download is queued or running, or when no verified file exists.
        require(!downloading.get() && verifiedHash != null && apk.isFile) { "请先重新下载安装包" }
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().buffered().use { input ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            digest.update(buffer, 0, read)
          }
        }
        // Detects any change to the file since download verified it.
        require(digest.digest().joinToString("") { "%02x".format(it) } == verifiedHash) {
          "安装包已变化，请重新下载"
        }
        // From API 26 the app needs permission to request installs. The user is sent to the
        // settings screen and JS gets "permission_required", so it can call install again
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
          !context.packageManager.canRequestPackageInstalls()
        ) {
          context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          promise.resolve("permission_required")
          return@execute
        }
        // The authority is the package name plus ".updates".
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        context.startActivity(Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        promise.resolve("installer_opened")
      } catch (error: Exception) {
        promise.reject("INSTALL_FAILED", error.message ?: "无法打开安装程序")
      }
    }
  }

  /**
   * Required by the JS event-emitter interface. Events are emitted regardless of listeners, so
   * this does nothing.
   */
  @Suppress("unused")
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @Suppress("unused")
  @ReactMethod
  fun removeListeners(count: Double) {
  }
}
