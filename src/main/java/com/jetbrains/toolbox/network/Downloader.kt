/*
 * Builds OkHttp requests and maps HTTP responses and I/O exceptions onto DownloadResult values.
 * Request builders get the User-Agent, an optional forced network fetch and the caller's headers.
 * Responses are classified by status code: 304 becomes NotModified, throttling and 5xx become
 * NotConnected, and other errors become Failed. Exceptions become NotConnected with a message
 * naming the URL.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.Build
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * Shared pool that keeps at most 2 idle connections, each evicted after 1 minute idle.
 */
internal val connectionPool = ConnectionPool(2, 1, TimeUnit.MINUTES)

fun createNewRequest(
  url: String,
  headers: Map<String, String>,
  noCache: Boolean = false
): Request.Builder {
  val newRequest = Request.Builder()
    .url(url)
    .header("User-Agent", Build.userAgent)
  if (noCache) {
    // FORCE_NETWORK skips the cache, so a stored copy is never served for this request.
    newRequest.cacheControl(CacheControl.FORCE_NETWORK)
  }

  // addHeader appends rather than replaces, so a caller header named User-Agent is sent next to
  // the default one.
  headers.forEach { header ->
    newRequest.addHeader(header.key, header.value)
  }
  return newRequest
}


/** Convert an OkHttp response into a [DownloadResult], [size] is used when the value is known by other means */
fun Response.toDownloadResult(size: Long? = null): DownloadResult {
  // The network code wins over the final code. After a cache revalidation the network answers 304
  // while the cached response reports 200, so NotModified is reported.
  val finalCode = networkResponse?.code ?: code
  return when (finalCode) {
    in 200..299 -> {
      DownloadResult.Downloaded(
        lastModified = header("Last-Modified"),
        eTag = header("ETag"),
        contentType = header("Content-Type"),
        downloadedSize = size ?: header("Content-Length")?.toLongOrNull() ?: 0L
      )
    }
    304 -> DownloadResult.NotModified
    400 -> {
      Logger.warn("Bad Request: ${request.url} Headers:")
      Logger.debug(request.headers.toString())
      DownloadResult.Failed("Bad Request", finalCode)
    }
    401 -> DownloadResult.Failed("Authorization required", finalCode)
    403 -> DownloadResult.Failed("Forbidden", finalCode)
    404 -> DownloadResult.Failed("${request.url} not found", finalCode)
    416 -> DownloadResult.Failed("Range error", finalCode)
    429 -> DownloadResult.NotConnected("Request throttled")
    451 -> {
      val additionalErrorMessageFromHeader = header("error-message")
      DownloadResult.Failed(additionalErrorMessageFromHeader ?: message, finalCode)
    }
    in 500..599 -> DownloadResult.NotConnected("Server error")
    else -> DownloadResult.Failed("Unexpected HTTP status code $code", finalCode)
  }
}

internal fun toDownloadResult(response: Response): DownloadResult = response.toDownloadResult()

/**
 * The private IOException extension below compiles to the same JVM signature (IOException,
 * String), so this wrapper needs another JVM name.
 */
@JvmName("toDownloadResultOf")
internal fun toDownloadResult(e: IOException, url: String): DownloadResult = e.toDownloadResult(url)

private fun IOException.toDownloadResult(url: String): DownloadResult = when (this) {
  is ConnectException -> DownloadResult.NotConnected("Connection to $url failed: $message")
  is UnknownHostException -> DownloadResult.NotConnected("Host $url not found: $message")
  is SocketTimeoutException -> DownloadResult.NotConnected("Connection to $url timed out: $message")
  else -> DownloadResult.NotConnected(message ?: "Unknown IO error $this")
}

/**
 * Adds an interceptor injecting the headers of the given contributors into all the outgoing requests
 * of clients built with this OkHttpClient Builder.
 *
 * @param contributors of custom headers
 * @return instance
 */
fun OkHttpClient.Builder.setupCustomHeaders(contributors: List<CustomHeaderContributor>): OkHttpClient.Builder {
  return addInterceptor { chain ->
    val newRequest = chain.request().newBuilder().apply {
      contributors.allHeadersFrom().forEach { addHeader(it.key, it.value) }
    }.build()
    return@addInterceptor chain.proceed(newRequest)
  }
}
