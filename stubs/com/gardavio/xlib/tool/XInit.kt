// Stand-in for the maker's xlib (com.gardavio.xlib.tool, not served): keeps the application context.
package com.gardavio.xlib.tool

import android.app.Application
import android.content.Context

class XInit {
  fun init(application: Application) {
    context = application
  }

  companion object {
    lateinit var context: Context
  }
}
