/*
 * Applies the duration as read and connect timeout only above 10 seconds; 5 seconds, for example,
 * keeps the builder's defaults.
 */
package com.jetbrains.toolbox.network.util

import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.common.io.connectTimeout

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import okhttp3.OkHttpClient

fun OkHttpClient.Builder.setupTimeouts(timeout: Duration): OkHttpClient.Builder = apply {
  if (timeout > 10.seconds) {
    readTimeout(timeout)
    connectTimeout(timeout)
  }
}
