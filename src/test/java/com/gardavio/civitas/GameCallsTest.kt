/*
 * Calls the entry points the game uses, CivitasInterface and CivitasProxy, from a plain activity
 * and checks their visible effects. These are the intents started, the page and title that
 * WebActivity shows, and the order in which queued calls reach a handler. It also checks that
 * Config values survive a new instance.
 */
package com.gardavio.civitas

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.gardavio.civitas.activity.WebActivity
import com.gardavio.civitas.tool.Config
import com.gardavio.civitas.unity.CivitasHandler
import com.gardavio.civitas.unity.CivitasInterface
import com.gardavio.civitas.unity.CivitasProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameCallsTest {

  /**
   * A getter, so each use builds and sets up a fresh activity.
   */
  private val game: Activity get() = Robolectric.buildActivity(Activity::class.java).setup().get()

  @Test
  fun shareImageOffersAChooserWithTheImage() {
    // The path need not exist; only the Uri made from it is compared.
    CivitasInterface().shareImage(game, "/sdcard/shot.png")
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals("分享到", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("image/*", send.type)
    assertEquals(Uri.fromFile(File("/sdcard/shot.png")), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
  }

  @Test
  fun getVersionIsTheManifestsVersionName() {
    assertEquals("1.0", CivitasInterface().getVersion(game))
  }

  @Test
  fun openUrlShowsThePageWithItsTitleWhenGiven() {
    CivitasInterface().openUrl(game, "http://example.com/news", "公告")
    val titled = start(WebActivity::class.java, shadowOf(app).nextStartedActivity)
    assertEquals("公告", titled.title)
    // WebActivity's content view is the WebView itself, so it is the first child of the content
    // frame.
    val webView = titled.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    assertEquals("http://example.com/news", shadowOf(webView).lastLoadedUrl)

    CivitasInterface().openUrl(game, "http://example.com/help")
    val intent = shadowOf(app).nextStartedActivity
    assertFalse(intent.hasExtra("title"))
    // Without the title extra the activity keeps its default title, the application label.
    assertEquals(app.applicationInfo.loadLabel(app.packageManager), start(WebActivity::class.java, intent).title)
  }

  @Test
  fun proxyHoldsCallsUntilTheGameSetsItsHandler() {
    val received = mutableListOf<String>()
    val handler = object : CivitasHandler {
      override fun Invoke(method: String, data: String) {
        received += "$method:$data"
      }
      override fun ResultThumbnail(thumbnail: String, frameCount: Int, flipped: Boolean, width: Int, height: Int) {}
      override fun ResultTextures(planeTex: Int, uvMapTex: Int, renderTex: Int, byteArrayTex: Int, flipped: Boolean, unitWidth: Int, unitHeight: Int, width: Int, height: Int) {}
    }
    // The proxy's state outlives a single test, so it is cleared first; calls made while no
    // handler is set wait in order and all reach the handler once it is set.
    CivitasProxy.clearHandler()
    CivitasProxy.enqueueJsonInvoke("share", "{}")
    CivitasProxy.enqueueJsonInvoke("open", "1")
    assertTrue(received.isEmpty())
    CivitasProxy.setHandler(handler)
    // Once a handler is set, calls go through at once and land after the held ones.
    CivitasProxy.enqueueJsonInvoke("later", "2")
    assertEquals(listOf("share:{}", "open:1", "later:2"), received)

    CivitasProxy.clearHandler()
    CivitasProxy.enqueueJsonInvoke("dropped", "3")
    // The second clear drops the queued call, so setting the handler again delivers nothing and
    // the count stays 3.
    CivitasProxy.clearHandler()
    CivitasProxy.setHandler(handler)
    assertEquals(3, received.size)
  }

  @Test
  fun configValuesPersistAndMissingKeysGiveDefaults() {
    val config = Config.getInstance()
    config.setConfig("name", "civitas")
    config.setConfig("count", 7)
    // 1L shl 40 is 1099511627776, beyond Int range, so a value cut down to an Int would fail the
    // check.
    config.setConfig("time", 1L shl 40)
    config.setConfig("on", true)
    // createInstance makes a new object, so the values read below come from storage rather than
    // from the first instance.
    Config.createInstance(app)
    val again = Config.getInstance()
    assertNotSame(config, again)
    assertEquals("civitas", again.getConfigString("name"))
    assertEquals(7, again.getConfigInt("count"))
    assertEquals(1L shl 40, again.getConfigLong("time"))
    assertTrue(again.getConfigBoolean("on"))
    // Keys never stored give an empty string, 0, 0L and false.
    assertEquals("", again.getConfigString("missing"))
    assertEquals(0, again.getConfigInt("missing"))
    assertEquals(0L, again.getConfigLong("missing"))
    assertFalse(again.getConfigBoolean("missing"))
  }
}
