package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource

/**
 * Utility for connecting to an HTTP server with retries and streaming.
 */
@OptIn(ExperimentalSerializationApi::class)
class HttpUtilsConnector internal constructor(
  private val intelliJResponseManager: IntelliJResponseManager
) {

  /**
   * explicitNulls needs the ExperimentalSerializationApi opt-in. With it off, null properties are
   * left out of encoded output and absent nullable fields decode as null. Unknown keys in
   * responses are ignored.
   */
  internal val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
    explicitNulls = false
  }

  /**
   * Sends a POST request to the specified IntelliJ endpoint with the given body,
   * using the provided token for authorization.
   *
   * @param path the API path to send the request
   * @param body the body of the POST request.
   * @param address the Intelliji IDE address and token.
   * @return the HTTP [Response] from the server, or null on an I/O error.
   */
  internal suspend fun connect(path: String, body: String, address: IntelliJLocalAddressInfo): Response? = try {
    address.run {
      val call = buildCall("$baseUrl/api/toolbox/$path", body.toRequestBody("application/json".toMediaType()), token)
      call.awaitWithRetries(retries = 3)
    }
  }
  catch (_: IOException) {
    // Only IOException becomes null. Other exceptions from the call reach the caller.
    null
  }

  /**
   * Creates a new HTTP call with the given URL, RequestBody body, and authorization token.
   */
  private fun buildCall(url: String, body: RequestBody, token: String): Call =
    prepareNewRequest(url, token)
      .post(body)
      .build()
      .let { intelliJResponseManager.httpClient.newCall(it) }

  /**
   * Prepares a new HTTP [Request.Builder] with the given URL and authorization token.
   */
  private fun prepareNewRequest(url: String, token: String): Request.Builder = Request.Builder()
    .header("Authorization", "toolbox $token")
    .header("Connection", "close")
    .header("User-Agent", Build.userAgent)
    .header("Accept-Encoding", "identity")
    .url(url)

  /**
   * Reads an optional string representation of the response.
   *
   * Return a string or null if failing to fetch a valid response from the response.
   */
  internal suspend fun readResponseString(source: BufferedSource): String? {
    while (coroutineContext.isActive) {
      // readByte blocks, and runInterruptible lets cancellation interrupt it. On an exhausted
      // source it throws EOFException.
      val firstByte = runInterruptible(Dispatchers.IO) { source.readByte().toInt() }
      // skip leading spaces
      if (firstByte == 32) continue
      // Bytes 0x80 and above become negative Ints, so a non-ASCII first byte yields null.
      if (firstByte < 0) return null

      if (!coroutineContext.isActive) return null
      // The rest of the source is read to exhaustion and appended after the first byte.
      return "${firstByte.toChar()}${source.readUtf8()}"
    }
    return null
  }
}
