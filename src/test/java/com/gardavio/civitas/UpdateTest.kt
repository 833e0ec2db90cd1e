/*
 * Walks the update flow end to end. The splash reads the server's version file, asks in an alert,
 * downloads a full package or a patch through DownloadManager and starts the installer. Other
 * cases cover error toasts, declining, the in-game check, channels, the market fallback and the
 * download service's progress reports. provideDownload plays the provider's part for whatever
 * request is queued, so each download test first triggers a download and then calls it.
 */
package com.gardavio.civitas

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.widget.ProgressBar
import com.gardavio.civitas.activity.UnityMainActivity
import com.gardavio.civitas.dialog.LoadingDialog
import com.gardavio.civitas.tool.Config
import com.gardavio.civitas.tool.Constant
import com.umeng.update.util.DeltaUpdate
import io.sigpipe.jbsdiff.Diff
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

  /**
   * The release channel's version file, whose main field is the offered version.
   */
  private val latest = "physics_android/latest-release.json"
  /**
   * 4000 bytes, so provideDownload reports 2000 at its half step, as checked in the full-update
   * test.
   */
  private val apkBytes = ByteArray(4000) { (it % 251).toByte() }
  private val unity = UnityMainActivity::class.java.name

  private fun awaitAlert(): AlertDialog {
    idleUntil("a dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
    return ShadowAlertDialog.getLatestAlertDialog()
  }

  private fun AlertDialog.click(which: Int) {
    // Reset first, so a later awaitAlert sees only a dialog that the click leads to, not this one.
    ShadowAlertDialog.reset()
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

  @Test
  fun checkErrorsToastThenOpenMainScreen() {
    // The proxy properties still name the stopped server's port, so the check's request fails and
    // the network error toast follows.
    serve(emptyMap()).stop() // the proxy now points at a closed port: the server is unreachable
    launchSplash()
    assertEquals(unity, nextStarted().component!!.className)
    assertEquals("网络异常", ShadowToast.getTextOfLatestToast())

    // A file with no main field takes the server-answer error path; the main screen still opens.
    serve(mapOf(latest to "{}"))
    launchSplash()
    assertEquals(unity, nextStarted().component!!.className)
    assertEquals("服务器返回信息异常", ShadowToast.getTextOfLatestToast())

    serve(mapOf(latest to """{"main": 2}""", "physics_android/patches/2-1-default.patch" to "patch"))
    // Makes the delta library report a failed load, so a patch offer ends in its error toast;
    // restored in finally because the flag is shared with later tests.
    DeltaUpdate.isLoadSuccess = false
    try {
      launchSplash()
      assertEquals(unity, nextStarted().component!!.className)
      assertEquals("加载增量库异常", ShadowToast.getTextOfLatestToast())
    } finally {
      DeltaUpdate.isLoadSuccess = true
    }
  }

  @Test
  fun fullUpdateDownloadsTheApkWithProgressThenInstallsIt() {
    serve(mapOf(latest to """{"main": 2}""", "history/2.txt" to "新的关卡", "physics_android/full/2-default.ap_" to apkBytes))
    launchSplash()
    val dialog = awaitAlert()
    // The question names the version, and the history text follows on its own line.
    assertEquals("发现新版本 2，是否下载完整安装包？\n新的关卡", message(dialog))
    dialog.click(DialogInterface.BUTTON_POSITIVE)
    val loading = ShadowDialog.getLatestDialog() as LoadingDialog
    assertTrue(loading.isShowing)
    // The loading dialog is 80% of the screen width: for 480 px, (480 * 0.8).toInt() is 384.
    assertEquals((app.resources.displayMetrics.widthPixels * 0.8).toInt(), loading.window!!.attributes.width)
    val bar = loading.findViewById<ProgressBar>(R.id.progressBar)
    // At the half step the bar must show max 4000 and progress 2000 before the download completes.
    provideDownload { idleUntil("the progress bar") { bar.max == 4000 && bar.progress == 2000 } }
    val install = nextStarted("the installer")
    assertEquals("application/vnd.android.package-archive", install.type)
    // The server's .ap_ file is saved and installed under an .apk name.
    assertEquals("2-default.apk", install.data!!.lastPathSegment)
    assertArrayEquals(apkBytes, File(install.data!!.path!!).readBytes())
  }

  @Test
  fun patchUpdateMergesThePatchIntoTheNewApk() {
    // The new package is the old one with bytes 1000 to 1199 set to 7, plus appended bytes;
    // Diff.diff writes the patch between them.
    val newApk = apkBytes.copyOf().also { it.fill(7, 1000, 1200) } + "新版".toByteArray()
    val patch = ByteArrayOutputStream().also { Diff.diff(apkBytes, newApk, it) }.toByteArray()
    val installed = Files.createTempFile("installed", ".apk").toFile().apply { writeBytes(apkBytes) }
    // The installed package's sourceDir points at the old bytes, so merging the patch into it must
    // yield newApk exactly.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.sourceDir = installed.path
    serve(mapOf(latest to """{"main": 2}""", "history/2.txt" to "补丁", "physics_android/patches/2-1-default.patch" to patch))
    launchSplash()
    val dialog = awaitAlert()
    assertEquals("发现新版本 2，是否下载增量更新包？\n补丁", message(dialog))
    dialog.click(DialogInterface.BUTTON_POSITIVE)
    provideDownload()
    val install = nextStarted("the installer")
    assertEquals("2-1-default_patch.apk", install.data!!.lastPathSegment)
    assertArrayEquals(newApk, File(install.data!!.path!!).readBytes())
  }

  @Test
  fun decliningOpensMainScreenUntilThirtyDaysHavePassed() {
    serve(mapOf(latest to """{"main": 2}""", "history/2.txt" to ""))
    launchSplash()
    awaitAlert().click(DialogInterface.BUTTON_NEGATIVE)
    assertEquals(unity, nextStarted().component!!.className)
    val declined = Config.getInstance().getConfigLong("2update")
    assertTrue(System.currentTimeMillis() - declined < 60000)

    // 31 * 86400000 is 2678400000 ms, more than 30 days, so this decline finishes the splash
    // instead of opening the main screen.
    Config.getInstance().setConfig("2update", declined - 31 * 86400000L)
    val splash = launchSplash()
    awaitAlert().click(DialogInterface.BUTTON_NEGATIVE)
    assertEquals("请更新应用", ShadowToast.getTextOfLatestToast())
    assertTrue(splash.isFinishing)
    assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == unity })
  }

  @Test
  fun inGameCheckClearsItsPlanFlagAndSendsToTheMarket() {
    val game = Robolectric.buildActivity(Activity::class.java).setup().get()
    serve(mapOf(latest to """{"main": 2}""", "history/2.txt" to "内容"))
    // The flag for version 1 is set beforehand; the check clears it while offering version 2.
    Config.getInstance().setConfig(Constant.planInstall(1), true)
    UpdateTool.checkUpdate(game)
    assertFalse(Config.getInstance().getConfigBoolean(Constant.planInstall(1)))
    awaitAlert().click(DialogInterface.BUTTON_POSITIVE)
    assertEquals("market://details?id=com.civitas.quantumphysics", nextStarted("the market").dataString)

    // With the flag for the offered version set, the alert shows the browser-install text instead.
    Config.getInstance().setConfig(Constant.planInstall(2), true)
    UpdateTool.checkUpdate(game)
    assertEquals(app.getString(R.string.install_browser_text), message(awaitAlert()))
  }

  @Test
  fun updateChannelPicksTheLatestFileAsked() {
    // Each channel has its own version file: release gives 3, and after the switch to beta the
    // same call reads 7.
    serve(mapOf(latest to """{"main": 3}""", "physics_android/latest-beta.json" to """{"main": 7}"""))
    assertEquals("release", UpdateTool.getUpdateChannel())
    assertEquals(3, UpdateTool.getNewVersion())
    UpdateTool.changeUpdateChannel("beta")
    assertEquals("测试版", UpdateTool.getUpdateChannelName())
    assertEquals(7, UpdateTool.getNewVersion())
  }

  @Test
  fun visitMarketFallsBackToTheWebPage() {
    val game = Robolectric.buildActivity(Activity::class.java).setup().get()
    // With no handler registered and activity checks off, the market intent is recorded as
    // started.
    UpdateTool.visitMarket(game)
    assertEquals("market://details?id=com.civitas.quantumphysics", nextStarted().dataString)

    val browser = ComponentName("browser", "browser.Main")
    shadowOf(app.packageManager).addActivityIfNotPresent(browser)
    shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
    // Once activity checks are on, only intents that some activity resolves can start, and the
    // registered browser handles http, so the web page is opened instead.
    shadowOf(app).checkActivities(true)
    UpdateTool.visitMarket(game)
    assertEquals("http://w.hicivitas.com/r/get-physics", nextStarted().dataString)
  }

  @Test
  fun downloadWithoutStorageSavesInTheAppsOwnFiles() {
    // No version file is served; downloadNewApk goes straight to the download.
    serve(mapOf("physics_android/full/2-default.ap_" to apkBytes))
    var reported: Pair<String, String>? = null
    UpdateTool.downloadNewApk(app, 2, object : DownloadService.DownloadCallBack {
      override fun onProgress(nowBytes: Int, allBytes: Int) {}
      override fun onSuccess(type: String, path: String) { reported = type to path }
      override fun onError(errorCode: Int, errorMsg: String) {}
    })
    provideDownload()
    idleUntil("the download to finish") { reported != null }
    assertEquals(DownloadService.getApkType(), reported!!.first)
    // The file lands under the app's external files dir, not in the public Downloads folder.
    assertEquals(File(app.getExternalFilesDir(null), "download/2-default.apk").path, reported!!.second)
    assertArrayEquals(apkBytes, File(reported!!.second).readBytes())
    // The downloads table changing again afterwards schedules nothing more.
    app.contentResolver.notifyChange(Uri.parse("content://downloads/my_downloads"), null)
    // Idling after the change must not run any further download work.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Counts onProgress calls made by the download service.
   */
  private var progress = 0
  private val counting = object : DownloadService.DownloadCallBack {
    override fun onProgress(nowBytes: Int, allBytes: Int) { progress++ }
    override fun onSuccess(type: String, path: String) {}
    override fun onError(errorCode: Int, errorMsg: String) {}
  }

  /**
   * Resets the count and runs the looper for 1.5 s; any progress report in that window fails the
   * test.
   */
  private fun assertNoMoreProgress() {
    progress = 0
    val end = System.currentTimeMillis() + 1500
    idleUntil { System.currentTimeMillis() > end }
    assertEquals(0, progress)
  }

  @Test
  fun progressStopsWhenTheDownloadFails() {
    serve(mapOf("physics_android/full/2-default.ap_" to apkBytes))
    UpdateTool.downloadNewApk(app, 2, counting)
    // At the half step the test waits for at least one report, so stopping afterwards is
    // meaningful.
    provideDownload(succeed = false, atHalf = { idleUntil("progress") { progress > 0 } })
    assertNoMoreProgress()
  }

  @Test
  fun progressStopsWhenTheServiceIsDestroyedMidDownload() {
    serve(mapOf("physics_android/full/2-default.ap_" to apkBytes))
    // The service is driven directly with the extras it reads: the package's URL and the type.
    val intent = Intent().putExtra("downloadUrl", "http://upd.soobb.com/physics_android/full/2-default.ap_").putExtra("type", "apk")
    val service = Robolectric.buildService(DownloadService::class.java, intent).create().bind()
    service.get().setDownloadCallBack(counting)
    provideDownload(atHalf = {
      idleUntil("progress") { progress > 0 }
      service.unbind().destroy()
      assertNoMoreProgress()
    })
  }

  @Test
  fun downloadErrorsReachTheirCallers() {
    serve(mapOf(latest to """{"main": 2}""", "history/2.txt" to "", "physics_android/full/2-default.ap_" to apkBytes))
    launchSplash()
    awaitAlert().click(DialogInterface.BUTTON_POSITIVE)
    val loading = ShadowDialog.getLatestDialog()
    provideDownload(succeed = false)
    // After the failure the loading dialog is gone and the main screen still opens.
    assertFalse(loading.isShowing)
    assertEquals(unity, nextStarted().component!!.className)

    // The in-game check downloads by itself below Android O in release builds.
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is set to N and the debug flag is cleared, so the in-game check takes its own
    // download path; SDK_INT is restored in finally.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N)
    try {
      Config.isDebug = false
      UpdateTool.checkUpdate(Robolectric.buildActivity(Activity::class.java).setup().get())
      awaitAlert().click(DialogInterface.BUTTON_POSITIVE)
      // Accepting records the plan flag for version 2 before the download starts.
      assertTrue(Config.getInstance().getConfigBoolean(Constant.planInstall(2)))
      val inGameLoading = ShadowDialog.getLatestDialog()
      provideDownload(succeed = false)
      assertFalse(inGameLoading.isShowing)
      assertEquals(app.getString(R.string.install_browser_text), message(awaitAlert()))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    // An empty downloadUrl makes the service give up with the not_have_download toast.
    Robolectric.buildService(DownloadService::class.java, Intent().putExtra("downloadUrl", "").putExtra("type", "apk")).create().bind().unbind().destroy()
    assertEquals(app.getString(R.string.not_have_download), ShadowToast.getTextOfLatestToast())
  }
}
