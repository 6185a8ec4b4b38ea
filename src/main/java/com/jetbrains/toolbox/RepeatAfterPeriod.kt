package com.jetbrains.toolbox

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration

/**
 * Runs [action] at most once per [period]; the period restarts only when the action reports success.
 */
internal class RepeatAfterPeriod(private val period: Duration, private val action: suspend () -> Boolean) {
    private val mutex = Mutex()
    private var lastPerformed = Instant.DISTANT_PAST

    suspend fun performIfNecessary() {
        mutex.withLock {
            // Skips while still inside the period since the last success; DISTANT_PAST makes the
            // first call always run.
            if (lastPerformed + period > Clock.System.now()) {
                return
            }
            // A failure leaves the timestamp unchanged, so the next call retries at once; the
            // mutex stops concurrent callers running the action twice.
            if (action()) {
                lastPerformed = Clock.System.now()
            }
        }
    }
}
