/*
 * Sends an OkHttp call with exponential backoff. Each attempt runs on a fresh clone. Exceptions
 * and 429 responses lead to a wait and another try. Only the final attempt's exceptions reach the
 * caller.
 */
@file:JvmName("HttpUtilsConnectorKt")

package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.network.await
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import okhttp3.Call
import okhttp3.Response

/**
 * Suspend function to send an HTTP request with retries.
 */
internal suspend fun Call.awaitWithRetries(
  retries: Int = 3,
  initialDelay: Duration = 1.seconds,
): Response {
  // With the default of 3, this makes two guarded attempts before the final one.
  repeat(retries - 1) { attempt ->
    val response = try {
      // An OkHttp Call can be executed only once, so each attempt uses a clone.
      clone().await()
    }
    catch (_: Exception) {
      null
    }

    // Attempt 0 waits 1 s and attempt 1 waits 2 s.
    val retrySeconds = 1.seconds * 2.0.pow(attempt)

    if (response != null && response.code != 429) return response
    // Closing the discarded 429 response releases its connection.
    response?.close()

    delay(retrySeconds)
  }
  // With the defaults, this is 1 s × 2³ = 8 s.
  val retrySeconds = initialDelay * 2.0.pow(retries)
  delay(retrySeconds)
  return clone().await()
}
