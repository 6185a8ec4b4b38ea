/*
 * OkHttp interceptor that logs each request line before it is sent and each response line after it
 * returns, prefixed with a label for the client type. Nothing is logged at verbosity None; at
 * Headers or above, the headers follow one per line. The two factory methods differ only in that
 * label.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import org.tinylog.kotlin.Logger

class HttpLogger private constructor(private val type: String, private val level: HttpLoggingVerbosity) :
  Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    if (level != HttpLoggingVerbosity.None) {
      val sb = StringBuilder()
      sb.append("$type request --> ${request.method} ${request.url}")
      logHeaders(sb, request.headers)
      Logger.info(sb.toString())
    }
    val response = chain.proceed(request)
    if (level != HttpLoggingVerbosity.None) {
      val sb = StringBuilder()
      sb.append("$type response <-- ${response.code} ${response.message} ${request.url}")
      logHeaders(sb, response.headers)
      Logger.info(sb.toString())
    }
    return response
  }

  private fun logHeaders(sb: StringBuilder, headers: Headers) {
    // Relies on the declaration order of HttpLoggingVerbosity, so levels declared after Headers
    // also print headers.
    if (level >= HttpLoggingVerbosity.Headers) {
      sb.append('\n')
      headers.forEach {
        sb.append("${it.first}: ${it.second}").append('\n')
      }
    }
  }

  companion object {
    internal fun network(level: HttpLoggingVerbosity) = HttpLogger("network", level)
    internal fun app(level: HttpLoggingVerbosity) = HttpLogger("cache", level)
  }
}
