/*
 * Runs the start flow once by hand and prints what appears instead of asserting it. The splash
 * gets up to 30 seconds to either start another activity or show an alert. Any toast and alert
 * text is then printed. Only a start of UnityMainActivity is followed further, to report whether
 * its SplashDialog is showing.
 */
package com.gardavio.civitas

import android.content.DialogInterface
import android.content.Intent
import com.gardavio.civitas.activity.UnityMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start (README): launches the launcher activity as a user would, storage allowed, against the
 * update-server stand-in serving the folder -Dserver names, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

  @Test
  fun start() {
    // error throws IllegalStateException when -Dserver is absent, so the run stops before any
    // server or activity starts.
    val server = serveFolder(File(System.getProperty("server") ?: error("name the server's folder: -Dserver=<folder>")))
    launchSplash()
    println("Screen: SplashActivity")
    var next: Intent? = null
    idleUntil("the splash to move on", 30000) {
      // nextStartedActivity removes the intent it returns, so it is kept in next for the check
      // further down.
      next = shadowOf(app).nextStartedActivity
      next != null || ShadowAlertDialog.getLatestAlertDialog() != null
    }
    ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    ShadowAlertDialog.getLatestAlertDialog()?.let {
      println("Dialog: ${shadowOf(it).title}\n${shadowOf(it).message}")
      println("Buttons: ${it.getButton(DialogInterface.BUTTON_POSITIVE).text} / ${it.getButton(DialogInterface.BUTTON_NEGATIVE).text}")
    }
    // The same intent the splash sent is used to start the Unity screen, as the system would
    // deliver it.
    if (next?.component?.className == UnityMainActivity::class.java.name) {
      start(UnityMainActivity::class.java, next!!)
      idleUntil("the splash dialog") { ShadowDialog.getLatestDialog() is SplashDialog }
      println("Screen: UnityMainActivity, SplashDialog showing: ${ShadowDialog.getLatestDialog().isShowing}")
    }
    server.stop()
  }
}
