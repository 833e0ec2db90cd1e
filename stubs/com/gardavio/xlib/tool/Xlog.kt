// Stand-in for the maker's xlib (com.gardavio.xlib.tool, not served): logging, toasts and a two-button dialog.
package com.gardavio.xlib.tool

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.widget.Toast

object Xlog {
  private const val TAG = "Xlog"

  interface DialogOnClickListener {
    fun onPositiveButtonClick(dialogInterface: DialogInterface, which: Int)
    fun onNegativeButtonClick(dialogInterface: DialogInterface, which: Int)
    fun onNeutralButtonClick(dialogInterface: DialogInterface, which: Int)
  }

  @JvmStatic
  fun log(msg: String) = log(TAG, msg)

  fun log(tag: String, msg: String) {
    Log.i(tag, msg)
  }

  fun debug(msg: String) {
    Log.d(TAG, msg)
  }

  fun e(msg: String) = e(TAG, msg)

  fun e(tag: String, msg: String) {
    Log.e(tag, msg)
  }

  fun e(msg: String, throwable: Throwable) {
    Log.e(TAG, msg, throwable)
  }

  /** Needs XInit().init(app) first. */
  fun toast(msg: String) = toast(XInit.context, msg)

  fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
  }

  @JvmStatic
  fun dialog(context: Context, title: String, message: String, positive: String, negative: String, listener: DialogOnClickListener) {
    AlertDialog.Builder(context)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(positive) { dialog, which -> listener.onPositiveButtonClick(dialog, which) }
      .setNegativeButton(negative) { dialog, which -> listener.onNegativeButtonClick(dialog, which) }
      .show()
  }
}
