/*
 * Helper calls for a host: sharing an image, reading the app's version name and opening a URL in
 * WebActivity. Each acts through the Context or Activity passed in.
 */
package com.gardavio.civitas.unity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.gardavio.civitas.activity.WebActivity
import com.gardavio.civitas.tool.Share

class CivitasInterface {
  public fun shareImage(context: Context, imgPath: String) {
    val share = Share()
    share.shareImage(context, imgPath)
  }

  public fun getVersion(activity: Activity): String {
    return try {
      val pm: PackageManager = activity.getPackageManager()
      val pi: PackageInfo = pm.getPackageInfo(activity.getPackageName(), 0)
      // Falls back to "Unknown" when the package lookup fails.
      pi.versionName
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
      "Unknown"
    }
  }

  public fun openUrl(activity: Activity, url: String) {
    // With an empty title, the other overload adds only the url extra.
    this.openUrl(activity, url, "")
  }

  public fun openUrl(activity: Context, url: String, title: String = "") {
    val intent = Intent(activity, WebActivity::class.java)
    intent.putExtra("url", url)
    if (title.isNotEmpty()) {
      intent.putExtra("title", title)
    }
    activity.startActivity(intent)
  }
}
