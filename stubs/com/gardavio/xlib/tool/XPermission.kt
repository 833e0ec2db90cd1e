// Stand-in for the maker's xlib (com.gardavio.xlib.tool, not served): runtime permission checks and requests.
package com.gardavio.xlib.tool

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object XPermission {
  const val write_SD = Manifest.permission.WRITE_EXTERNAL_STORAGE
  private const val REQUEST_CODE = 0x5850

  private var pending: PermissionCallback? = null

  interface PermissionCallback {
    fun onGranted()
    fun onDenied(deniedPermissions: List<String>)
  }

  fun findDeniedPermissions(context: Context, vararg permissions: String): List<String> =
    permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }

  /**
   * Calls onGranted at once when nothing is denied; else asks the user, and the activity hands the
   * answer to onRequestPermissionsResult.
   */
  @JvmStatic
  fun requestPermissions(activity: Activity, callback: PermissionCallback, vararg permissions: String) {
    val denied = findDeniedPermissions(activity, *permissions)
    if (denied.isEmpty()) {
      callback.onGranted()
      return
    }
    pending = callback
    ActivityCompat.requestPermissions(activity, denied.toTypedArray(), REQUEST_CODE)
  }

  @JvmStatic
  fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    val callback = pending
    if (requestCode != REQUEST_CODE || callback == null) return
    pending = null
    val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
    if (denied.isEmpty()) callback.onGranted() else callback.onDenied(denied)
  }
}
