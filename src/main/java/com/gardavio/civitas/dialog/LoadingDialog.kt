/*
 * A modal progress dialog the user cannot dismiss. Construction hides the title and divider and
 * blocks back and key input. setTitle shows them again, and setProgress updates the bar and
 * optional message until the caller closes the dialog.
 */
package com.gardavio.civitas.dialog

import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.gardavio.civitas.R

class LoadingDialog(context: Context) : Dialog(context, R.style.common_dialog_style) {

  init {
    this.setContentView(R.layout.dialog_loading)
    this.findViewById<TextView>(R.id.title).visibility = View.GONE
    this.findViewById<View>(R.id.line).visibility = View.GONE
    this.setCancelable(false)
    // Returning true consumes every key event, so none reaches the dialog's default handling.
    this.setOnKeyListener { _, _, _ -> true}
    setDialogGravity(this)
  }

  fun setTitle(title: String){
    this.findViewById<TextView>(R.id.title).text = title
    this.findViewById<TextView>(R.id.title).visibility = View.VISIBLE
    this.findViewById<View>(R.id.line).visibility = View.VISIBLE
  }

  /**
   * Max is set before progress, so progress is clamped against the new range. An empty text keeps
   * the previous message.
   */
  fun setProgress(progress: Int, max: Int, text: String = ""){
    this.findViewById<ProgressBar>(R.id.progressBar).max = max
    this.findViewById<ProgressBar>(R.id.progressBar).progress = progress
    if(text.isNotEmpty()){
      this.findViewById<TextView>(R.id.text).text = text
    }
  }

  override fun onBackPressed() {

  }

  private fun setDialogGravity(dialog: Dialog) {
    val window = dialog.window!!
    window.setBackgroundDrawableResource(android.R.color.transparent)
    val layoutParams = window.attributes
    // Width is 80% of the display width; for example, 1080 px gives 864.
    layoutParams.width = (window.windowManager.defaultDisplay.width * 0.8).toInt()
    layoutParams.gravity = Gravity.CENTER
    layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    window.attributes = layoutParams

  }

}
