/*
 * Runs suspendable tasks repeatedly, with the delay schedule picked by a background flag.
 * Implementations supply runRepeatingTask, which never returns normally, and runAndSchedule. The
 * default helpers build on runRepeatingTask: one launches it in a caller's scope, the other drives
 * it inside a channel flow until the task yields a value. Background schedules default to one
 * derived from the foreground schedule.
 */
package com.jetbrains.toolbox

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

interface BackgroundTaskScheduler {

    val backgroundState: StateFlow<Boolean>

    // Repeats the task on the given schedules until it yields a non-null result, then returns that result.
    suspend fun <T : Any> runUntilNotNull(
        foregroundSchedule: TaskSchedule,
        backgroundSchedule: TaskSchedule = foregroundSchedule.asBackground(),
        overrideBackgroundState: StateFlow<Boolean>? = null,
        initialDelay: Duration? = null,
        task: suspend () -> T?,
    ): T = channelFlow {
        runRepeatingTask(foregroundSchedule, backgroundSchedule, initialDelay, overrideBackgroundState) {
            // Every result is sent, null included; filterNotNull and first then end the flow at
            // the first non-null value, cancelling the endless runRepeatingTask with it.
            send(task())
        }
    }.filterNotNull().first()

    fun runAndSchedule(
        delay: Duration?,
        task: suspend () -> Unit,
    )

    fun scheduleRepeatingTask(
        scope: CoroutineScope,
        foregroundSchedule: TaskSchedule,
        backgroundSchedule: TaskSchedule = foregroundSchedule.asBackground(),
        initialDelay: Duration? = null,
        overrideBackgroundState: StateFlow<Boolean>? = null,
        task: suspend () -> Unit,
    ) {
        // The launched job runs until the scope is cancelled, since runRepeatingTask never returns
        // normally.
        scope.launch {
            runRepeatingTask(
                foregroundSchedule = foregroundSchedule,
                backgroundSchedule = backgroundSchedule,
                initialDelay = initialDelay,
                overrideBackgroundState = overrideBackgroundState,
                task = task
            )
        }
    }

    /**
     * Returns Nothing, so it ends only by throwing, such as on cancellation.
     */
    suspend fun runRepeatingTask(
        foregroundSchedule: TaskSchedule,
        backgroundSchedule: TaskSchedule = foregroundSchedule.asBackground(),
        initialDelay: Duration? = null,
        overrideBackgroundState: StateFlow<Boolean>? = null,
        task: suspend () -> Unit,
    ): Nothing

    /**
     * Only Strict is changed by asBackground: Strict(1s) becomes Relaxed(1s, 10s), while the other
     * kinds pass through unchanged.
     */
    sealed interface TaskSchedule {

        data object Disabled : TaskSchedule

        data class Strict(val delay: Duration) : TaskSchedule

        data class Relaxed(
            val minimumDelay: Duration,
            val maximumDelay: Duration,
        ) : TaskSchedule {
            init {
                // Equal bounds pass, so 5s to 5s is accepted, while 6s to 5s throws
                // IllegalArgumentException.
                require(minimumDelay <= maximumDelay) {
                    "The minimum task delay $minimumDelay must not be greater than the maximum delay $maximumDelay"
                }
            }
        }

        data class Backoff(
            val initialDelay: Duration,
            val maximumDelay: Duration,
            val count: Int,
        ) : TaskSchedule

        // A strict schedule is relaxed to up to ten times its delay when running in the background.
        fun asBackground(): TaskSchedule = if (this is Strict) Relaxed(delay, delay * 10) else this

        companion object
    }
}
