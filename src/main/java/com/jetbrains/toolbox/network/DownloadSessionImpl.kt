/*
 * Builds one session that sends HTTP requests through OkHttp and turns each outcome into a
 * DownloadResult paired with the response bytes. The constructor sets up a single client from the
 * current settings and the given proxy, certificate, cache and interceptor parts, then derives a
 * second client from it that does not follow redirects. The post and delete methods build form or
 * JSON bodies and go through makeCall, which picks one of the two clients. getAsync goes its own
 * way: it always uses the redirecting client, treats 403 specially and caps the body size through
 * readLimited.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.util.setupLoggingVerbosity
import com.jetbrains.toolbox.network.util.setupProxy
import com.jetbrains.toolbox.network.util.setupTimeouts
import com.jetbrains.toolbox.network.util.setupTrustedCertificates
import com.jetbrains.toolbox.settings.SettingsManager

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonObject

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Acts as a coroutine context element under the DownloadSession key, so a coroutine can carry this
 * session in its context.
 */
class DownloadSessionImpl(
	private val settingsManager: SettingsManager,
	certificateContext: CertificateManagerContext?,
	proxyAuthenticator: ProxyAuthenticator,
	downloadCacheLocation: Path?,
	regionUrlMapperInterceptor: Interceptor?,
	authInterceptors: List<AuthInterceptor>,
	customHeaderContributors: List<CustomHeaderContributor>,
	dispatcher: Dispatcher,
) : AbstractCoroutineContextElement(DownloadSession), DownloadSession, Closeable {
	/**
	 * Follows redirects; getAsync and any request with followRedirect true use it.
	 */
	override val httpClient: OkHttpClient

	private val httpClientNoRedirect: OkHttpClient

	/**
	 * Proxy, timeouts and logging verbosity are read from the settings once, here, so later
	 * settings changes do not reach clients already built.
	 */
	init {
		val clientBuilder = OkHttpClient.Builder()
			.connectionPool(connectionPool)
			.protocols(listOf(Protocol.HTTP_1_1))
			.dispatcher(dispatcher)
			.setupProxy(settingsManager.settings.value.proxy, proxyAuthenticator)
			.retryOnConnectionFailure(true)
			.setupTrustedCertificates(certificateContext)
			.setupCustomHeaders(customHeaderContributors)
			.setupTimeouts(settingsManager.settings.value.network.connectTimeout)

		if (downloadCacheLocation != null) {
			// The cache limit is 100 * 1000 * 1000 = 100,000,000 bytes; with no location the
			// clients have no HTTP cache at all.
			clientBuilder.cache(Cache(downloadCacheLocation.toFile(), 100 * 1000L * 1000L))
		}

		clientBuilder.setupLoggingVerbosity(settingsManager.settings.value.advanced.httpLoggingVerbosity)

		// Application interceptors run in the order they are added, so the region mapper sees each
		// request before any auth interceptor does.
		if (regionUrlMapperInterceptor != null) {
			clientBuilder.addInterceptor(regionUrlMapperInterceptor)
		}

		authInterceptors.forEach {
			clientBuilder.addInterceptor(it)
		}

		httpClient = clientBuilder
			.build()

		// Shares the pool, dispatcher, cache and interceptors of httpClient but does not follow
		// redirects, for posts that do not ask to follow them.
		httpClientNoRedirect = httpClient.newBuilder()
			.followRedirects(false)
			.build()
	}

	/**
	 * Only httpClient owns a cache; httpClientNoRedirect was built from it and shares that cache,
	 * so there is nothing else to close.
	 */
	override fun close() {
		httpClient.cache?.close()
	}

	override suspend fun post(
		url: String,
		query: Map<String, String>,
		headers: Map<String, String>,
		followRedirect: Boolean
	): Pair<DownloadResult, ByteArray> {
		// Each map entry becomes one form field; an empty map still sends an empty form body.
		val body = FormBody.Builder().apply {
			query.forEach {
				add(it.key, it.value)
			}
		}.build()

		val request = createNewRequest(url, headers).post(body)
		return makeCall(request, url, followRedirect)
	}

	override suspend fun post(
		url: String,
		json: JsonObject,
		headers: Map<String, String>,
		followRedirect: Boolean
	): Pair<DownloadResult, ByteArray> {
		val request = createNewRequest(url, headers).post(json.toString().toRequestBody("application/json".toMediaType()))
		return makeCall(request, url, followRedirect)
	}

	override suspend fun delete(
		url: String,
		query: Map<String, String>,
		headers: Map<String, String>
	): Pair<DownloadResult, ByteArray> {
		val body = FormBody.Builder().apply {
			query.forEach {
				add(it.key, it.value)
			}
		}.build()

		// makeCall's default of true applies here, so deletes always follow redirects.
		val request = createNewRequest(url, headers).delete(body)
		return makeCall(request, url)
	}

	private suspend fun makeCall(request: Request.Builder, url: String, followRedirect: Boolean = true): Pair<DownloadResult, ByteArray> {
		// Empty array returned as the body whenever no bytes could be read.
		val responseBody = ByteArray(0)
		val client = if (followRedirect) httpClient else httpClientNoRedirect

		val response = try {
			val call = client.newCall(request.build())
			// Contexts marked with BlockingCalls execute the call synchronously
			if (coroutineContext[BlockingCalls] != null) {
				call.execute()
			} else {
				call.await()
			}
		} catch (e: IOException) {
			Logger.warn(e, "Failed to execute http request to $url")
			return toDownloadResult(e, url) to responseBody
		} catch (t: Throwable) {
			Logger.warn(t, "Failed to execute http request to $url")
			// If the coroutine was cancelled this rethrows, so cancellation is not reported as a
			// plain Failed result.
			coroutineContext.ensureActive()
			return DownloadResult.Failed(t.message ?: "Unknown error") to responseBody
		}

		return try {
			// use closes the response even when reading fails; a missing body gives the empty
			// array.
			response.use {
				val result = toDownloadResult(it)
				val body = it.body?.use { content -> content.bytes() } ?: responseBody

				result to body
			}
		} catch (e: IOException) {
			Logger.error("Error reading the response body for '$url': ${e.message}")
			// A read failure after the status arrived is reported as NotConnected, without the
			// status code.
			DownloadResult.NotConnected(e.message ?: "Unknown error") to responseBody
		} catch (e: Exception) {
			Logger.info(e, "Error reading '$url': ${e.message}")
			// Other read errors keep the HTTP status in the Failed result.
			DownloadResult.Failed(e.message ?: "Unknown error", response.code) to responseBody
		}
	}

	override suspend fun createNewRequest(url: String, authorization: String?, eTag: String?, noCache: Boolean): Request.Builder {
		return Request.Builder()
			.url(url)
			.header("User-Agent", Build.userAgent).apply {
				if (noCache) {
					// FORCE_NETWORK skips the local cache and goes to the server.
					cacheControl(CacheControl.FORCE_NETWORK)
				}

				if (authorization != null) {
					addHeader("Authorization", authorization)
				}

				if (eTag != null) {
					// With a matching tag the server may answer 304 Not Modified instead of
					// sending the body again.
					addHeader("If-None-Match", eTag)
				}
			}
	}

	override suspend fun getAsync(url: String, maxsize: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean): Pair<DownloadResult, ByteArray> {
		val request = createNewRequest(url, authorization).get().build()
		val responseBody = ByteArray(0)

		val response = try {
			// Unlike makeCall, this always awaits asynchronously and always follows redirects,
			// whatever BlockingCalls says.
			httpClient.newCall(request).await()
		} catch (e: IOException) {
			return toDownloadResult(e, url) to responseBody
		} catch (t: Throwable) {
			coroutineContext.ensureActive()
			Logger.info(t, "Error requesting $url. ${t.message}")
			return DownloadResult.Failed(t.message ?: "Unknown error") to responseBody
		}

		return try {
			response.use {
				// On 403 the error text is read as a string for the user or the log, and the
				// returned body stays empty.
				if (it.code == HttpURLConnection.HTTP_FORBIDDEN) {
					val errorBody = it.body?.use { content -> content.string() }
					if (!suppressAuthorizationError) {
						// The server's own text is passed through trl when present; otherwise a
						// fixed message is shown.
						progress?.error(errorBody?.let(::trl) ?: trl("Authorization required"))
					} else {
						Logger.info("Suppressed authorization error: $errorBody")
					}

					return@use toDownloadResult(it) to responseBody
				}

				val body = it.body?.use { content ->
					content.byteStream().use { stream ->
						readLimited(stream, maxsize)
					}
				}

				val result = toDownloadResult(it)
				result to (body ?: responseBody)
			}
		} catch (t: Throwable) {
			Logger.info(t, "Error reading $url. ${t.message}")
			DownloadResult.Failed(t.message ?: "Unknown error", response.code) to responseBody
		}
	}

	// A maxsize of 0 or less (plugin downloads pass -1) means no limit.
	private fun readLimited(stream: InputStream, maxsize: Long): ByteArray {
		val buffer = ByteArrayOutputStream()
		val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
		var total = 0L
		while (true) {
			val read = stream.read(chunk)
			if (read < 0) break
			total += read
			// The limit is checked after counting each chunk and before writing it; with maxsize
			// 10000 and 8192-byte reads, the first chunk passes and the second brings the total to
			// 16384 and throws. A body of exactly maxsize bytes is accepted.
			if (maxsize > 0 && total > maxsize) throw IOException("Response exceeds $maxsize bytes")
			buffer.write(chunk, 0, read)
		}
		return buffer.toByteArray()
	}
}
