package com.gardavio.civitas

import android.app.Dialog
import android.content.Context

/**
 * Full-screen splash that covers the Unity player until the game dismisses it.
 */
class SplashDialog(context: Context) : Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen) {

  init {
    setContentView(R.layout.activity_splash)
  }
}
