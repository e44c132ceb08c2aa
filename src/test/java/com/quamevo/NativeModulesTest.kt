/*
 * Robolectric tests that build AppUpdatePackage's modules on a partly mocked React context and
 * call their methods as JS would, checking promises, dialogs, started intents and progress events.
 * The context routes AppUpdateProgress events into a shared list and has a resumed Activity, so
 * modules can show dialogs and launch intents. The update tests serve APKs built by aapt from a
 * MockWebServer over HTTPS, with a certificate the JVM is made to trust, and each install call
 * comes after a download call.
 */
package com.quamevo

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.timeout
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.withSettings
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the modules as React Native does, through AppUpdatePackage. React Native's runtime can't
 * load on a JVM, so a mocked ReactApplicationContext keeps ReactContext's real behaviour and records
 * the events that JS would get; a plain Activity stands in for MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
  private val application = RuntimeEnvironment.getApplication()
  /**
   * A copy-on-write list lets emits from other threads and reads on the test thread run without
   * locking.
   */
  private val events = CopyOnWriteArrayList<Any?>()
  /**
   * Built with the real Application and calling real methods, so only getJSModule is replaced.
   */
  private val context = mock(
    ReactApplicationContext::class.java,
    withSettings().useConstructor(application).defaultAnswer(CALLS_REAL_METHODS),
  ).apply {
    // Only AppUpdateProgress payloads are kept and other event names are dropped, so events.last()
    // is the latest progress value.
    doReturn(object : RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) {
        if (eventName == "AppUpdateProgress") events.add(data)
      }
    }).`when`(this).getJSModule(RCTDeviceEventEmitter::class.java)
    initializeMessageQueueThreads(
      ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), mock(QueueThreadExceptionHandler::class.java)),
    )
    // A set-up, resumed Activity becomes the context's current activity, which the dialog and
    // intent tests rely on.
    onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
  }
  /**
   * Keyed by getName(); the map keeps creation order, which the first test asserts, and a repeated
   * name would keep only the last module.
   */
  private val modules = AppUpdatePackage().createNativeModules(context).associateBy { it.name }
  /**
   * JUnit builds a fresh instance for each test, so each test gets its own server, shut down after
   * it.
   */
  private val server = MockWebServer()

  @After
  fun stopServer() = server.shutdown()

  @Test
  fun packageRegistersModulesAndClipboardKeepsLastText() {
    assertEquals(listOf("AppUpdater", "KftDatePicker", "KftClipboard"), modules.keys.toList())
    val clipboard = modules["KftClipboard"] as ClipboardModule
    val promise = mock(Promise::class.java)
    clipboard.setString("first", promise)
    // The second write replaces the first, and non-ASCII text must come back unchanged.
    clipboard.setString("第二段文字", promise)
    verify(promise, times(2)).resolve(null)
    val clip = application.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
    assertEquals("第二段文字", clip.getItemAt(0).text.toString())
  }

  @Test
  fun datePickerOpensOnInitialDateAndResolvesChoice() {
    val promise = pick("2024-02-29")
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    // DatePicker months are zero-based, so February reads as 1.
    assertEquals(listOf(2024, 1, 29), dialog.datePicker.run { listOf(year, month, dayOfMonth) })
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Runs the callbacks the click posted to the main looper before the promise is checked.
    shadowOf(Looper.getMainLooper()).idle()
    verify(promise).resolve("2024-02-29")
  }

  @Test
  fun datePickerResolvesNullOnCancelAndRejectsImpossibleDate() {
    // An empty initial date still opens a dialog, and cancelling it resolves null rather than
    // rejecting.
    val cancelled = pick("")
    ShadowDialog.getLatestDialog().cancel()
    shadowOf(Looper.getMainLooper()).idle()
    verify(cancelled).resolve(null)
    // 2023 has no February 29, let alone a 30th, so the date must be refused, not rolled over into
    // March.
    verify(pick("2023-02-30")).reject("DATE_PICKER_FAILED", "Unparseable date: \"2023-02-30\"")
  }

  /** Download and install in one method: FileProvider keeps its first cache folder for the run. */
  @Test
  fun downloadsVerifiedApkThenOpensInstallerOrAsksPermission() {
    val apk = apk(versionCode = 2)
    val update = modules["AppUpdater"] as AppUpdateModule
    val downloaded = mock(Promise::class.java)
    // The digest is upper-cased to show the hash comparison ignores case; the size goes as a
    // Double, the type JS numbers arrive in.
    update.download(serve(apk), sha256(apk).uppercase(), apk.size.toDouble(), "2.0", downloaded)
    verify(downloaded, timeout(TIMEOUT)).resolve(null)
    // The last progress event reported for a finished download is 100.
    assertEquals(100, events.last())

    val packageManager = shadowOf(application.packageManager)
    // With install permission granted, install must open the system installer on the downloaded
    // file.
    packageManager.setCanRequestPackageInstalls(true)
    val opened = mock(Promise::class.java)
    update.install(opened)
    verify(opened, timeout(TIMEOUT)).resolve("installer_opened")
    shadowOf(application).nextStartedActivity.run {
      assertEquals(Intent.ACTION_VIEW, action)
      // The file is handed over through the app's FileProvider authority, not as a file path.
      assertEquals("content://com.quamevo.updates/app_update/update.apk", dataString)
      assertEquals("application/vnd.android.package-archive", type)
      assertNotEquals(0, flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // With the permission revoked, the user is sent to this app's unknown-sources settings page
    // instead.
    packageManager.setCanRequestPackageInstalls(false)
    val asked = mock(Promise::class.java)
    update.install(asked)
    verify(asked, timeout(TIMEOUT)).resolve("permission_required")
    shadowOf(application).nextStartedActivity.run {
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, action)
      assertEquals("package:com.quamevo", dataString)
    }
  }

  @Test
  fun downloadRefusesPlainHttpAlteredBodyAndVersionNotAboveApp() {
    // versionCode 1 passes the transport and hash checks but is expected to be refused as not
    // newer than the running app.
    val apk = apk(versionCode = 1)
    val update = modules["AppUpdater"] as AppUpdateModule
    fun download(url: String, sha256: String) =
      mock(Promise::class.java).also { update.download(url, sha256, apk.size.toDouble(), "1.0", it) }
    // install() runs after the download's task on the same worker, so it refuses, then the next
    // download starts once the first has let go.
    fun installRefuses() = verify(mock(Promise::class.java).also(update::install), timeout(TIMEOUT))
      .reject("INSTALL_FAILED", "请先重新下载安装包")

    // The URL is refused for its scheme alone, so no server response is needed.
    verify(download("http://localhost/update.apk", sha256(apk)), timeout(TIMEOUT))
      .reject("DOWNLOAD_FAILED", "安装包下载地址必须使用 HTTPS")
    installRefuses()
    // A well-formed but wrong digest: the body downloads, then fails verification.
    verify(download(serve(apk), "0".repeat(64)), timeout(TIMEOUT))
      .reject("DOWNLOAD_FAILED", "安装包校验失败，请重新下载")
    installRefuses()
    verify(download(serve(apk), sha256(apk)), timeout(TIMEOUT))
      .reject("DOWNLOAD_FAILED", "安装包版本未高于当前版本，请联系管理员")
  }

  private fun pick(initialDate: String) = mock(Promise::class.java).also {
    (modules["KftDatePicker"] as DatePickerModule).pick(initialDate, it)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Serves the body once over HTTPS on loopback, with a certificate for localhost that the client trusts. */
  private fun serve(body: ByteArray): String {
    // A fresh self-signed certificate on each call; the server presents it and the client is set
    // to trust only it.
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    // False serves HTTPS directly rather than as a tunnelling proxy.
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    server.enqueue(MockResponse().setBody(Buffer().write(body)))
    // Replaces the JVM-wide default for HttpsURLConnection, so later connections in the run trust
    // this certificate alone.
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
    )
    return server.url("/update.apk").toString()
  }

  /** A real APK of this package, built by Debian's aapt from a manifest alone. */
  private fun apk(versionCode: Int): ByteArray {
    val folder = Files.createTempDirectory("apk").toFile()
    val manifest = File(folder, "AndroidManifest.xml")
    manifest.writeText(
      """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.quamevo"
        android:versionCode="$versionCode" android:versionName="$versionCode.0" />""",
    )
    val apk = File(folder, "update.apk")
    // Needs aapt and the framework resources at these paths; -I links the manifest against the
    // platform's android attributes.
    val aapt = ProcessBuilder("aapt", "package", "-M", manifest.path, "-F", apk.path,
      "-I", "/usr/share/android-framework-res/framework-res.apk").inheritIO().start()
    // A nonzero exit fails the test before any bytes are read.
    assertEquals(0, aapt.waitFor())
    return apk.readBytes()
  }

  private fun sha256(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private companion object {
    /**
     * Milliseconds each timeout verify waits for background work to settle the promise.
     */
    const val TIMEOUT = 10_000L
  }
}
