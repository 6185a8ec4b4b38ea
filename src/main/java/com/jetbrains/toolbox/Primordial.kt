package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.QueueOnMainThreadCallback
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Runnable

/**
 * The process's main (primordial) thread, where the native tray and window calls of macOS and
 * Windows must run; they are queued there through the native interop library. Linux has no such
 * thread: work goes to [Dispatchers.Default].
 */
fun Dispatchers.getPrimordial(): CoroutineDispatcher = PrimordialDispatcher

private object PrimordialDispatcher : CoroutineDispatcher() {
    // Native code holds only a pointer to each callback, so it is kept reachable until it has run.
    private val pending = ConcurrentHashMap.newKeySet<QueueOnMainThreadCallback>()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        val queue: ((QueueOnMainThreadCallback) -> Unit) = when (OS.type) {
            OS.Type.Mac -> NativeInteropMacOs.INSTANCE::queueOnMainThread
            OS.Type.Windows -> NativeInteropWin32.INSTANCE::queueOnMainThread
            OS.Type.Linux -> return Dispatchers.Default.dispatch(context, block)
        }
        lateinit var callback: QueueOnMainThreadCallback
        callback = QueueOnMainThreadCallback {
            pending.remove(callback)
            block.run()
        }
        pending.add(callback)
        queue(callback)
    }
}
