/*
 * Callbacks a host implements to receive proxied Invoke calls, by method name and data string,
 * plus thumbnail and texture results.
 */
package com.gardavio.civitas.unity

interface CivitasHandler {
  /**
   * 完全通用的 Invoke 方法CivitasAPI
   * 通过本方法；
   */
  fun Invoke(method: String, data :String)

  fun ResultThumbnail(thumbnail: String, frameCount: Int, flipped: Boolean, width: Int, height: Int)

  fun ResultTextures(planeTex: Int, uvMapTex: Int, renderTex: Int, byteArrayTex: Int, flipped: Boolean, unitWidth: Int, unitHeight: Int, width: Int, height: Int)
}
