/*
 * Builds two OkHttp dispatchers over one shared cached pool of daemon threads, so the pool never
 * blocks JVM exit.
 */
@file:JvmName("DispatcherKt")

package com.jetbrains.toolbox.network

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Dispatcher

// Shared daemon thread pool for both dispatchers
private val executorService: ExecutorService = Executors.newCachedThreadPool {
    Thread(it, "HTTP Client pool").apply { isDaemon = true }
}

val dispatcher = Dispatcher(executorService).apply {
    // Only this dispatcher raises OkHttp's per-host limit; the token dispatcher keeps the default.
    maxRequestsPerHost = 24
}

val authTokenRequestsDispatcher: Dispatcher = Dispatcher(executorService)
