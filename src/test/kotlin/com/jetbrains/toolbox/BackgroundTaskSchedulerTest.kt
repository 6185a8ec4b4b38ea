/*
 * Exercises BackgroundTaskSchedulerImpl on the real Default dispatcher with wall-clock delays.
 * Each test sends every run of its task into an unlimited channel and waits for runs with a 5 s
 * timeout. Each test cancels the scope in finally, so the repeating task stops even on failure.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/** A task scheduled with an initial delay (the catalogue refresh timer) runs again at its interval. */
class BackgroundTaskSchedulerTest {
    @Test
    fun `a task with an initial delay repeats at its interval`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        val scheduler = foregroundScheduler(scope, MutableStateFlow(false))
        val runs = Channel<Long>(Channel.UNLIMITED)
        try {
            // Both the interval and the initial delay are 300 ms, so runs are expected about 300
            // ms apart from the start.
            scheduler.scheduleRepeatingTask(scope, BackgroundTaskScheduler.TaskSchedule.Strict(300.milliseconds), initialDelay = 300.milliseconds) {
                runs.send(System.nanoTime())
            }
            val times = withTimeout(5000) { List(4) { runs.receive() } }
            // Each gap between consecutive runs is turned from nanoseconds into milliseconds and
            // must be at least 250, which leaves 50 ms of timer slack. For example, runs at 300,
            // 610 and 905 ms give gaps of 310 and 295 and pass.
            assertTrue(times.zipWithNext { a, b -> (b - a) / 1_000_000 >= 250 }.all { it }, "runs too close: $times")
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `a task that went to its disabled background schedule while running runs again in the foreground`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        val background = MutableStateFlow(false)
        val scheduler = foregroundScheduler(scope, background)
        val runs = Channel<Unit>(Channel.UNLIMITED)
        try {
            // The background schedule is Disabled, and on its first run the task itself switches
            // the app to the background.
            scheduler.scheduleRepeatingTask(scope, BackgroundTaskScheduler.TaskSchedule.Strict(100.milliseconds), BackgroundTaskScheduler.TaskSchedule.Disabled) {
                background.value = true
                runs.send(Unit)
            }
            withTimeout(5000) { runs.receive() }
            delay(300)
            // Back in the foreground the task must run again; without that run, the second receive
            // times out after 5 s.
            background.value = false
            withTimeout(5000) { runs.receive() }
        } finally {
            scope.cancel()
        }
    }

    /** A scheduler whose application is in the background while [background] is true. */
    private fun foregroundScheduler(scope: CoroutineScope, background: MutableStateFlow<Boolean>): BackgroundTaskSchedulerImpl {
        val downloads = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DownloadManager::class.java)) { _, _, _ -> null } as DownloadManager
        // isBackground is the test's own flow, so setting background.value reaches the scheduler
        // directly.
        return BackgroundTaskSchedulerImpl(downloads, scope, TimeSource.Monotonic, object : ApplicationBackgroundState { override val isBackground = background })
    }
}
