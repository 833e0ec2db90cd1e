package com.gardavio.civitas.tool

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import java.io.File

object FileUtils {

  /**
   * The app's folder on external storage (it holds channel.txt); created when missing.
   */
  val wepanoDir: File
    get() = File(Environment.getExternalStorageDirectory(), "wepano").apply { mkdirs() }

  /**
   * 调用系统安装器
   */
  fun installAPK(context: Context, apk: File) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }

  /**
   * Where the file the uri names goes in the public Downloads folder; "" when external storage can't
   * be used.
   */
  fun getAPKDownloadPath(context: Context, uri: Uri): String {
    if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return ""
    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    return File(downloads, uri.lastPathSegment ?: return "").path
  }
}
