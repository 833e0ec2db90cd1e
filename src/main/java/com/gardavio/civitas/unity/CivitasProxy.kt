/*
 * Buffers Invoke calls in a FIFO queue until a handler is set, then delivers each one in order.
 * While a handler is present, new calls are delivered at once. clearHandler drops any pending
 * calls.
 */
package com.gardavio.civitas.unity

import java.util.LinkedList

object CivitasProxy {

  private val queue = LinkedList<InvokeData>()
  var civHandler: CivitasHandler? = null
    private set

  fun clearHandler() {
    civHandler = null
    queue.clear()
  }

  fun setHandler(source: CivitasHandler) {
    civHandler = source
    pollAllInvoke()
  }

  fun enqueueJsonInvoke(method: String, json: String) {
    enqueueInvoke(InvokeData().create(method, json))
  }

  fun enqueueInvoke(data: InvokeData) {
    queue.offer(data)
    pollAllInvoke()
  }

  private fun pollAllInvoke() {
    civHandler ?: return
    while (queue.size != 0) {
      val data = queue.poll()
      civHandler!!.Invoke(data.method, data.data)
    }
  }

  class InvokeData() {
    var method: String = ""
    var data: String = ""

    /**
     * Builds and returns a new instance and leaves the receiver unchanged.
     */
    public fun create(method: String, data: String): InvokeData{
      var m = InvokeData()
      m.method = method
      m.data = data
      return m
    }
  }
}
