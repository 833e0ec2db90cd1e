package com.gardavio.civitas.tool

import android.content.Context
import android.view.View

/**
 * Short alias for the view's own context.
 */
val View.ctx: Context
  get() = this.context

val View.context: Context
  get() = this.context

/**
 * Runs block only when the receiver is true.
 */
inline fun Boolean.whereTrue(block: () -> Unit) {
  if (this) block()
}
