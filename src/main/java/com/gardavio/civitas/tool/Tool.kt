package com.gardavio.civitas.tool

import android.content.Context
import java.util.Locale

object Tool {

  fun getDeviceWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

  /**
   * Readable size for a byte count: 512 gives "512B", 1536 "1.50KB", 3145728 "3.00MB".
   */
  fun formatSize(bytes: Int): String = when {
    bytes < 1024 -> "${bytes}B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.2fKB", bytes / 1024f)
    else -> String.format(Locale.US, "%.2fMB", bytes / (1024f * 1024f))
  }
}
