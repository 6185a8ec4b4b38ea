package com.jetbrains.toolbox.network

import kotlin.coroutines.CoroutineContext
import okhttp3.OkHttpClient

/**
 * Throws if no DownloadSession element was added to this coroutine context.
 */
val CoroutineContext.session: DownloadSession
  get() = this[DownloadSession] ?: error("No DownloadSession in context")

val CoroutineContext.httpClient: OkHttpClient
  get() = session.httpClient
