package com.gardavio.civitas

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import com.gardavio.civitas.activity.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import updateserver.UpdateServer
import java.io.File
import java.net.URL
import java.nio.file.Files

val app get() = RuntimeEnvironment.getApplication()

/**
 * Starts the update-server stand-in on the given files (path under the server's root to content) and
 * points the JVM's HTTP proxy at it, so the app's URLs reach it as written.
 */
fun serve(files: Map<String, Any>): UpdateServer {
  val folder = Files.createTempDirectory("server").toFile()
  files.forEach { (path, content) ->
    File(folder, path).apply { parentFile.mkdirs() }.writeBytes(if (content is ByteArray) content else content.toString().toByteArray())
  }
  return serveFolder(folder)
}

/** Also mounts external storage, as a device has it (Robolectric's starts removed). */
fun serveFolder(folder: File): UpdateServer = UpdateServer(folder).also {
  ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
  System.setProperty("http.proxyHost", "127.0.0.1")
  System.setProperty("http.proxyPort", it.port.toString())
}

/** Runs the main looper until the condition holds; background work goes on meanwhile. */
fun idleUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
    Thread.sleep(20)
  }
}

/** The launcher activity, started as the launcher starts it. */
fun launchSplash(grantStorage: Boolean = true): SplashActivity {
  if (grantStorage) shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
}

/** Waits for the next activity that the app starts and returns its intent. */
fun nextStarted(what: String = "an activity to start"): Intent {
  var intent: Intent? = null
  idleUntil(what) { intent = shadowOf(app).nextStartedActivity; intent != null }
  return intent!!
}

fun <T : Activity> start(activity: Class<T>, intent: Intent): T = Robolectric.buildActivity(activity, intent).setup().get()

/**
 * The download provider's part for the queued request: reports half the bytes (then runs atHalf), then
 * writes the whole file at the request's destination, or fails, and broadcasts the completion.
 */
fun provideDownload(succeed: Boolean = true, atHalf: () -> Unit = {}) {
  val manager = app.getSystemService(DownloadManager::class.java)
  lateinit var request: DownloadManager.Request
  idleUntil("a queued download") {
    manager.query(DownloadManager.Query()).use { cursor ->
      cursor.moveToFirst().also { if (it) request = shadowOf(manager).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))) }
    }
  }
  val shadowRequest = shadowOf(request)
  val bytes = URL(shadowRequest.uri.toString()).readBytes()
  shadowRequest.status = DownloadManager.STATUS_RUNNING
  shadowRequest.totalSize = bytes.size.toLong()
  shadowRequest.bytesSoFar = bytes.size / 2L
  app.contentResolver.notifyChange(Uri.parse("content://downloads/my_downloads"), null)
  atHalf()
  if (succeed) {
    File(shadowRequest.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
    shadowRequest.bytesSoFar = bytes.size.toLong()
  }
  shadowRequest.status = if (succeed) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
  app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
  shadowOf(Looper.getMainLooper()).idle()
}
