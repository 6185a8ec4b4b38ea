/*
 * Adapts kotlin Duration timeouts to OkHttpClient.Builder by converting each one to
 * java.time.Duration from whole seconds plus the leftover nanoseconds, and returns the builder so
 * calls can chain.
 */
package com.jetbrains.toolbox.common.io

import kotlin.time.Duration
import okhttp3.OkHttpClient

/**
 * Assorted extensions on OkHttpClient builder for the timeout
 * configuration with kotlin Duration
 */

fun OkHttpClient.Builder.callTimeout(duration: Duration): OkHttpClient.Builder {
    // The remainder keeps only the sub-second part: for 1.5 seconds, inWholeSeconds is 1 and
    // 1_500_000_000 % 1_000_000_000 is 500_000_000.
    return callTimeout(java.time.Duration.ofSeconds(duration.inWholeSeconds, duration.inWholeNanoseconds % 1_000_000_000))
}

fun OkHttpClient.Builder.connectTimeout(duration: Duration): OkHttpClient.Builder {
    return connectTimeout(java.time.Duration.ofSeconds(duration.inWholeSeconds, duration.inWholeNanoseconds % 1_000_000_000))
}

fun OkHttpClient.Builder.readTimeout(duration: Duration): OkHttpClient.Builder {
    return readTimeout(java.time.Duration.ofSeconds(duration.inWholeSeconds, duration.inWholeNanoseconds % 1_000_000_000))
}
