// Stand-in for umeng's DeltaUpdate (a native bspatch library, not served): the patching is handed to jbsdiff.
package com.umeng.update.util

import io.sigpipe.jbsdiff.Patch
import java.io.ByteArrayOutputStream
import java.io.File

object DeltaUpdate {
  /** Whether the patch library is loaded; jbsdiff is linked, so it is. */
  var isLoadSuccess = true

  /**
   * Applies a bsdiff patch to oldApk and writes the result to newApk; 0 on success. Nothing is
   * written when the patch fails.
   */
  fun bspatch(oldApk: String, newApk: String, patch: String): Int = try {
    val out = ByteArrayOutputStream()
    Patch.patch(File(oldApk).readBytes(), File(patch).readBytes(), out)
    File(newApk).writeBytes(out.toByteArray())
    0
  } catch (e: Exception) {
    1
  }
}
