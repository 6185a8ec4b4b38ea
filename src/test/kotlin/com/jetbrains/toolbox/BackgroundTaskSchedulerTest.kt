package com.jetbrains.toolbox

import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/** T1: a task scheduled with an initial delay (the catalogue refresh timer) runs again at its interval. */
class BackgroundTaskSchedulerTest {
    @Test
    fun `a task with an initial delay repeats at its interval`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        val downloads = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DownloadManager::class.java)) { _, _, _ -> null } as DownloadManager
        val foreground = object : ApplicationBackgroundState { override val isBackground = MutableStateFlow(false) }
        val scheduler = BackgroundTaskSchedulerImpl(downloads, scope, TimeSource.Monotonic, foreground)
        val runs = Channel<Long>(Channel.UNLIMITED)
        try {
            scheduler.scheduleRepeatingTask(scope, BackgroundTaskScheduler.TaskSchedule.Strict(300.milliseconds), initialDelay = 300.milliseconds) {
                runs.send(System.nanoTime())
            }
            val times = withTimeout(5000) { List(4) { runs.receive() } }
            assertTrue(times.zipWithNext { a, b -> (b - a) / 1_000_000 >= 250 }.all { it }, "runs too close: $times")
        } finally {
            scope.cancel()
        }
    }
}
