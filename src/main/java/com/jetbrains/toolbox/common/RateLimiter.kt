package com.jetbrains.toolbox.common

/**
 * Callers should check the result on each attempt, since each call may count as an action.
 */
interface RateLimiter {
    /**
     * Checks if the caller has run their actions sufficiently recently in a fashion indicating
     * that the action they want to perform should be rate-limited.
     * This call itself counts as one of those actions, and will count against the [RateLimiter]s
     * accounting.
     *
     * @return false if the action should be rate-limited/canceled. true if not.
     */
    fun ensureRateLimit(): Boolean
}
