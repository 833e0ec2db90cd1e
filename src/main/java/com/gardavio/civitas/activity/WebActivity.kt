package com.gardavio.civitas.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView

/**
 * Shows the "url" extra; the "title" extra, when present, is the screen's title.
 */
class WebActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = WebView(this)
    setContentView(webView)
    intent.getStringExtra("title")?.let { title = it }
    webView.loadUrl(intent.getStringExtra("url") ?: "")
  }
}
