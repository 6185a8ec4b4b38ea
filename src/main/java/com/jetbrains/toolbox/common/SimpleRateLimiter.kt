package com.jetbrains.toolbox.common

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * A rate limiter implementation that limits the number of actions within a given time period.
 *
 * @param gracePeriod The time window during which a certain number of actions are allowed.
 * @param cooldown The duration to wait before allowing actions after a Rate Limit occurs.
 * @param requestsLimit The maximum number of actions allowed in the grace period before
 *  rate limiting occurs.
 */
class SimpleRateLimiter(
    private val gracePeriod: Duration = 5.seconds,
    private val cooldown: Duration = 10.seconds,
    private val requestsLimit: Int = 3,
    private val clock: Clock = Clock.System,
) : RateLimiter {

    /**
     * Start of the current counting period, or the end of a cooldown when it lies in the future;
     * DISTANT_PAST makes the first call open a period.
     */
    private val nextRateLimitPeriodStart = AtomicReference(Instant.DISTANT_PAST)
    private val requestsInPeriod = AtomicInteger(0)

    override fun ensureRateLimit(): Boolean {
        // With the defaults, the 4th call within 5 seconds of a period's start is refused and
        // starts a 10-second cooldown.
        val now = clock.now()
        val rateLimitPeriodStart: Instant = nextRateLimitPeriodStart.get()
        // Check if we are in a Rate Limit window. Early exit requests during Rate Limit
        if (rateLimitPeriodStart > now) {
            return false
        }

        // We are not inside a Rate Limit window, or the window has expired: A new
        // counting period for actions received after this successful call begins, but only if
        // another thread did not update it before us.
        if (
            ((rateLimitPeriodStart + gracePeriod) <= now)
            && nextRateLimitPeriodStart.compareAndSet(rateLimitPeriodStart, now)
        ) {
            // We're now inside the Period for which requests are counted and have won the race
            // to start that period with this call. Reset the action counter
            requestsInPeriod.set(0)
        }

        // either account our request into the current period or make other threads wait for a
        // new Cooldown period.
        return if (requestsInPeriod.incrementAndGet() > requestsLimit) {
            // Only the thread that still sees the unchanged start sets the cooldown; the others
            // return false as well.
            if (nextRateLimitPeriodStart.compareAndSet(rateLimitPeriodStart, now + cooldown)) {
                // We're not counting any more requests for the current Rate Limit. Reset counter.
                requestsInPeriod.set(0)
            }
            false
        } else {
            true
        }
    }
}
