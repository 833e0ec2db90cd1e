// Stand-in for Anko's async helpers (org.jetbrains.anko, not served): only doAsync and uiThread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val receiver: T)

private val executor = Executors.newCachedThreadPool()

/**
 * Runs the task on a background thread; the receiver is held for uiThread.
 */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
  val context = AnkoAsyncContext(this)
  return executor.submit<Unit> {
    try {
      context.task()
    } catch (t: Throwable) {
      exceptionHandler?.invoke(t) ?: t.printStackTrace()
    }
  }
}

/**
 * Runs f with the receiver on the main thread: at once when already there, else posted to it.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
  if (Looper.myLooper() == Looper.getMainLooper()) f(receiver) else Handler(Looper.getMainLooper()).post { f(receiver) }
}
