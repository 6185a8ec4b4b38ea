/*
 * Raises the Swing event dispatch thread's priority and ties a hidden frame to a coroutine scope.
 * adjustEdtPriority queues work on the EDT. On macOS it sets that thread's QoS class through the
 * native pthread binding, and on Windows it sets the Java thread priority. Other systems are left
 * unchanged.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.common.platform.OS
import java.awt.Dimension
import java.awt.Point
import java.util.concurrent.CancellationException
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.tinylog.kotlin.Logger

private fun setUserInteractiveQosClassForCurrentThread() {
  try {
    val qos = QosClass.UserInteractive
    val ret = DarwinPThread.instance.pthread_set_qos_class_self_np(qos.priority, 0)
    // A nonzero return is the pthread error code, which is only logged.
    if (ret != 0) {
      val self = Thread.currentThread()
      Logger.warn("Unable to set QoS class ${qos.name} for thread #${self.id} (${self.name}) (error code: $ret)")
    }
  } catch (c: CancellationException) {
    // Cancellation is rethrown rather than logged as an error.
    throw c
  } catch (t: Throwable) {
    Logger.error(t)
  }
}

fun adjustEdtPriority() {
  SwingUtilities.invokeLater {
    if (OS.isMac()) {
      setUserInteractiveQosClassForCurrentThread()
    } else if (OS.isWindows()) {
      Thread.currentThread().priority = Thread.MAX_PRIORITY
    }
  }
}

// An invisible off-screen frame that lives until the scope's job completes
fun keepEventQueue(coroutineScope: CoroutineScope) {
  val frame = JFrame()
  frame.defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
  frame.size = Dimension(0, 0)
  frame.location = Point(-1000_000, -1000_000)
  frame.isVisible = false
  // The frame is disposed whether the job finishes normally, fails or is cancelled.
  coroutineScope.coroutineContext.job.invokeOnCompletion { frame.dispose() }
}
