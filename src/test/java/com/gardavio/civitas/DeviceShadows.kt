package com.gardavio.civitas

import android.app.DownloadManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.CursorWrapper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowDownloadManager

/**
 * The device's part that Robolectric leaves out: installed packages carry a signature (any bytes; it
 * never matches the release build's).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowSignedPackageManager : ShadowApplicationPackageManager() {
  @Implementation
  override fun getPackageInfo(packageName: String, flags: Int): PackageInfo? =
    super.getPackageInfo(packageName, flags)?.apply { signatures = arrayOf(Signature(byteArrayOf(1, 2, 3))) }
}

/**
 * The download provider's cursor answers getInt on its byte columns as a device's does; Robolectric's
 * answers only the status there.
 */
@Implements(DownloadManager::class)
class ShadowDownloadProvider : ShadowDownloadManager() {
  @Implementation
  override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
    override fun getInt(columnIndex: Int): Int =
      if (columnIndex == getColumnIndex(DownloadManager.COLUMN_STATUS)) super.getInt(columnIndex) else getLong(columnIndex).toInt()
  }
}
