package com.galvivo

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkUpdaterModuleTest {
  private lateinit var updater: ApkUpdaterModule
  private val server = MockWebServer()
  private val app get() = RuntimeEnvironment.getApplication()
  private val apk = "PK\u0003\u0004 an update".toByteArray()

  @Before
  fun start() {
    updater = launchApp().module("ApkUpdater")
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  @After
  fun stop() = server.shutdown()

  private fun serve(bytes: ByteArray = apk) = server.enqueue(MockResponse().setBody(Buffer().write(bytes)))

  private fun url() = server.url("/app.apk").toString()

  private fun download(url: String = url()) = JsPromise().also { updater.download(url, "update.apk", it.promise) }

  private fun downloadAndInstall() = JsPromise().also { updater.downloadAndInstall(url(), "update.apk", it.promise) }

  @Test
  fun downloadSavesTheServedApkOverAnEarlierOne() {
    File(app.cacheDir, "apk-updates/update.apk").apply { parentFile!!.mkdirs(); writeText("an older and longer update") }
    serve()
    val path = download().await() as String
    assertEquals(File(app.cacheDir, "apk-updates/update.apk").path, path)
    assertArrayEquals(apk, File(path).readBytes())
    assertEquals("GET", server.takeRequest().method)
  }

  @Test
  fun downloadAndInstallHandsTheApkToTheInstaller() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    serve()
    assertEquals("installer", downloadAndInstall().await())
    val installer = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, installer.flags)
    assertEquals("com.galvivo.apkupdater.fileprovider", installer.data!!.authority)
    assertArrayEquals(apk, app.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
  }

  @Test
  fun withoutInstallPermissionTheSettingsScreenOpens() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    serve()
    assertEquals("install_permission", downloadAndInstall().await())
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals(Uri.parse("package:com.galvivo"), settings.data)
  }

  @Test
  fun failedDownloadsRejectAndLeaveNoFile() {
    server.enqueue(MockResponse().setResponseCode(404))
    assertEquals("apk_download_status", download().awaitError())
    serve(ByteArray(0))
    assertEquals("apk_download_empty", download().awaitError())
    val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    assertEquals("apk_download_failed", download("http://127.0.0.1:$closedPort/app.apk").awaitError())
    assertFalse(File(app.cacheDir, "apk-updates/update.apk").exists())
  }
}
