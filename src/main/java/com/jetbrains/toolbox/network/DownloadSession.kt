package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A [DownloadSession] represents a session for
 * downloading files from the network.
 */
interface DownloadSession : CoroutineContext.Element {

    /**
     * The companion is the context key, so coroutineContext[DownloadSession] returns the session
     * installed by withSession.
     */
    companion object Key : CoroutineContext.Key<DownloadSession>

    val httpClient: OkHttpClient

    /**
     * Executes an HTTP GET request asynchronously with optional download tracking and resume support.
     *
     * This function fetches data from the specified [url], optionally resuming from the [offset]
     * and tracking progress through the provided [progress] callback.
     *
     * @param url The URL to fetch the resource from.
     * @param offset The byte offset to resume the download from, used for partial or resumed downloads.
     * @param progress An optional [ActionProgress] instance for tracking and reporting download progress.
     * @param eTag Optional ETag for cache validation (conditional requests).
     * @param useRanges If `true`, allows HTTP Range requests for partial content retrieval; defaults to `false`.
     *
     * @return The [DownloadResult] paired with the raw response body.
     */
    suspend fun getAsync(
        url: String,
        maxsize: Long,
        progress: ActionProgress? = null,
        authorization: String? = null,
        suppressAuthorizationError: Boolean = false
    ): Pair<DownloadResult, ByteArray>

    /**
     * Sends params as form fields. Redirects are followed only when followRedirect is true.
     */
    suspend fun post(
        url: String,
        params: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
        followRedirect: Boolean = false
    ): Pair<DownloadResult, ByteArray>

    /**
     * Same as the form overload, but sends a JSON object as the request body.
     */
    suspend fun post(
        url: String,
        body: JsonObject,
        headers: Map<String, String> = emptyMap(),
        followRedirect: Boolean = false
    ): Pair<DownloadResult, ByteArray>

    suspend fun delete(
        url: String,
        params: Map<String, String>,
        headers: Map<String, String>
    ): Pair<DownloadResult, ByteArray>

    /**
     * Builds the request without sending it. lastModified and eTag feed conditional headers, and
     * the result may be null.
     */
    suspend fun createNewRequest(
        url: String,
        authorization: String? = null,
        eTag: String? = null,
        noCache: Boolean = false
    ): Request.Builder
}

/**
 * Throws if no DownloadSession element was added to this coroutine context.
 */
val CoroutineContext.session: DownloadSession
  get() = this[DownloadSession] ?: error("No DownloadSession in context")

val CoroutineContext.httpClient: OkHttpClient
  get() = session.httpClient

@JvmName("sessionOf")
fun CoroutineContext.getSession(): DownloadSession = session

@JvmName("sessionIn")
fun getSession(context: CoroutineContext): DownloadSession = context.session

@JvmName("httpClientIn")
fun getHttpClient(context: CoroutineContext): OkHttpClient = context.httpClient
