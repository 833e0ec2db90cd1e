/*
 * Checks the splash's start decisions and the Unity screen's cover under Robolectric, using this
 * package's harness to serve version files and launch activities. Each case reads its outcome from
 * what the shadows recorded: toasts, started activities, alert dialogs and shown dialogs.
 */
package com.gardavio.civitas

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import com.gardavio.civitas.activity.UnityMainActivity
import com.gardavio.civitas.tool.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {

  @Test
  fun appStartSetsUpConfigAndTestBuildFlag() {
    // No line here sets deviceWidth or the debug flag, so both come from the app's own start in
    // the test runner.
    assertEquals(app.resources.displayMetrics.widthPixels, Config.getInstance().getConfigInt("deviceWidth"))
    assertTrue(Config.isDebug)
  }

  @Test
  fun deniedStoragePermissionToastsAndChecksNothing() {
    // The server offers version 5, so the missing alert at the end shows that no check ran.
    val server = serve(mapOf("physics_android/latest-release.json" to """{"main": 5}"""))
    val splash = launchSplash(grantStorage = false)
    val request = shadowOf(splash).lastRequestedPermission
    assertEquals(listOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
    // Robolectric shows no permission prompt, so the test hands the denial to the activity with
    // the code and permissions it asked for.
    splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    // The short sleep lets work off the main thread post its result before the looper is drained.
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("请给予 SD 卡写入权限", ShadowToast.getTextOfLatestToast())
    // generateSequence takes started intents until nextStartedActivity gives null, so every start
    // is checked, not only the latest.
    assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == UnityMainActivity::class.java.name })
    assertNull(ShadowAlertDialog.getLatestAlertDialog())
    server.stop()
  }

  @Test
  fun noUpdateOpensMainScreenAndClosesSplash() {
    val server = serve(mapOf("physics_android/latest-release.json" to """{"main": 1}"""))
    val splash = launchSplash()
    assertEquals(UnityMainActivity::class.java.name, nextStarted().component!!.className)
    idleUntil("the splash to close") { splash.isFinishing }
    server.stop()
  }

  @Test
  fun noNetworkOpensMainScreenWithoutAskingTheServer() {
    val server = serve(mapOf("physics_android/latest-release.json" to """{"main": 5}"""))
    // With no active network the main screen starts during setup, which is why the intent is read
    // without waiting.
    shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    launchSplash()
    assertEquals(UnityMainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(ShadowAlertDialog.getLatestAlertDialog())
    server.stop()
  }

  @Test
  fun unityScreenShowsSplashUntilTheGameDismissesIt() {
    val activity = start(UnityMainActivity::class.java, android.content.Intent(app, UnityMainActivity::class.java))
    idleUntil("the splash dialog") { ShadowDialog.getLatestDialog() is SplashDialog }
    val splash = ShadowDialog.getLatestDialog()
    assertTrue(splash.isShowing)
    // Called directly, as the game would call it once its first frame is ready.
    activity.dismissSplash()
    assertFalse(splash.isShowing)
  }
}
