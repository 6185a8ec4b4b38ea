/*
 * Sends notifications and data requests to a locally running IntelliJ IDE's HTTP server under
 * /api/toolbox/ and decodes the JSON reply into IntelliJNotificationApiResponse. Each public
 * method resolves the IDE's base URL and token, builds an OkHttp call through prepareNewRequest,
 * awaits it, and passes the response to handleResponse. One lazily built client and one Json
 * configuration serve every request. A missing address, an IOException, a non-200 status or a body
 * that cannot be parsed yields null, while a 429 status makes handleResponse throw
 * TooManyRequestsException.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.dispatcher
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import org.tinylog.kotlin.Logger

class IntelliJResponseManagerImpl(
    private val intellijAddressParser: IntelliJLocalAddressInfoProvider,
    private val timeout: Duration = 30.seconds
) : IntelliJResponseManager {
    /**
     * The client is built on first use. The 1-second connect timeout makes an unreachable IDE fail
     * fast, and disabling retries sends a failed connection straight to the IOException handlers,
     * which return null. With no call timeout, a POST is bounded only per read by the timeout
     * given to the constructor (30 seconds by default).
     */
    override val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(timeout)
            .connectTimeout(1.seconds)
            // no overall call timeout
            .callTimeout(Duration.ZERO)
            .dispatcher(dispatcher)
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * Unknown keys in replies are ignored rather than failing decoding. Outgoing notifications
     * include properties left at their default values but omit properties that are null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
        explicitNulls = false
    }

    override suspend fun postNotificationToIntelliJServer(
        toolInstance: ToolInstance, path: String, data: IntelliJApiNotification
    ): IntelliJNotificationApiResponse? {
        // Without a resolvable address no request is made.
        val address = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: return null
        val ideUrl = address.baseUrl
        Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at ${address.baseUrl}: $path, $data")
        return connect(path, data, address) {
            this.handleResponse(it, toolInstance, ideUrl)
        }
    }

    override suspend fun getDataFromIntelliJServer(
        toolInstance: ToolInstance, path: String, ideConnection: IdeConnection?
    ): IntelliJNotificationApiResponse? {
        // The IdeConnection is tried first; if it is null or yields no address, the default
        // vmoptions are used, and null is returned when both fail.
        val address =
            ideConnection?.let { intellijAddressParser.fromIdeConnection(it) } ?: intellijAddressParser.fromDefaultVmoptions(
                toolInstance
            ) ?: return null
        val ideUrl = address.baseUrl
        Logger.trace("Getting from `${toolInstance.channel.installationDirectory}` running at ${address.baseUrl}: $path")
        return connectGet(path, address) {
            this.handleResponse(it, toolInstance, ideUrl)
        }
    }

    private suspend fun handleResponse(
        response: Response,
        toolInstance: ToolInstance,
        ideUrl: String
    ): IntelliJNotificationApiResponse? {
        // Only exactly 200 is decoded, so a 204 reply, for example, falls through to the warning
        // and returns null.
        if (response.code == 200) {
            return try {
                val source = response.body?.source() ?: run {
                    Logger.warn("IDE ${toolInstance.channel.installationDirectory} has not returned a body in the response code on ${ideUrl}")
                    return null
                }
                // use closes the body source even when reading stops early, and a null string from
                // a cancelled read ends with null.
                val str = source.use { text ->
                    readResponseString(text)
                } ?: return null
                val updateNotificationResponse =
                    json.decodeFromString(IntelliJNotificationApiResponse.serializer(), str)

                Logger.debug("IDE ${toolInstance.channel.installationDirectory} server notification triggered from $ideUrl: $updateNotificationResponse")
                updateNotificationResponse
            } catch (e: Exception) {
                // rethrow only if the coroutine was cancelled, otherwise report no response
                currentCoroutineContext().ensureActive()
                Logger.debug(e, "IDE ${toolInstance.channel.installationDirectory} server connection to $ideUrl cancelled")
                null
            }
        } else {
            Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an invalid response code on ${ideUrl}: ${response.code} ${response.message}")
            // Rate limiting surfaces as an exception instead of null, so callers can tell it apart
            // from other failures.
            if (response.code == 429) throw IntelliJResponseManager.TooManyRequestsException()
        }
        return null
    }

    private suspend fun readResponseString(source: BufferedSource): String? {
        // skip leading spaces, giving up once the coroutine is no longer active
        var firstByte: Int
        do {
            if (!currentCoroutineContext().isActive) return null
            // runInterruptible on the IO dispatcher lets coroutine cancellation interrupt a
            // blocking read. On an empty body, okio's readByte throws EOFException, which the
            // catch in handleResponse turns into null.
            firstByte = runInterruptible(Dispatchers.IO) { source.readByte().toInt() }
        } while (firstByte == 32)
        if (firstByte < 0) return null
        if (!currentCoroutineContext().isActive) return null
        // For the body "  {}", two spaces are skipped, firstByte is '{', and the result is "{"
        // joined with the remaining "}".
        return firstByte.toChar().toString() + source.readUtf8()
    }

    private suspend fun <T> connect(
        path: String,
        data: IntelliJApiNotification,
        address: IntelliJLocalAddressInfo,
        body: suspend (Response) -> T?
    ): T? = try {
        // connect adds no timeout of its own, so it depends on the client's read timeout.
        val call = buildCall("${address.baseUrl}/api/toolbox/$path", data, address.token)
        call.await().use { response ->
            body(response)
        }
    } catch (e: IOException) {
        null
    }

    private suspend fun <T> connectGet(
        path: String,
        address: IntelliJLocalAddressInfo,
        body: suspend (Response) -> T?
    ): T? = try {
        // After 15 seconds the awaited call is cancelled and the result is null, even if the
        // server is still responding.
        withTimeoutOrNull(15.seconds) {
            val call = buildGetCall("${address.baseUrl}/api/toolbox/$path", address.token)
            call.await().use { response ->
                body(response)
            }
        }
    } catch (e: IOException) {
        null
    }

    private fun buildCall(url: String, data: IntelliJApiNotification, token: String): Call {
        val request = prepareNewRequest(url, token).post(
            json.encodeToString(IntelliJApiNotification.serializer(), data).toRequestBody("application/json".toMediaType())
        ).build()
        return httpClient.newCall(request)
    }

    private fun buildGetCall(url: String, token: String): Call {
        val request = prepareNewRequest(url, token).get().build()
        return httpClient.newCall(request)
    }

    /**
     * The token is sent under the "toolbox" authorization scheme. "Connection: close" keeps each
     * request on a fresh connection, and identity encoding asks for an uncompressed body, so
     * readResponseString reads raw bytes.
     */
    private fun prepareNewRequest(
        url: String,
        token: String
    ): Request.Builder = Request.Builder()
        .header("Authorization", "toolbox $token")
        .header("Connection", "close")
        .header("User-Agent", Build.userAgent)
        .header("Accept-Encoding", "identity")
        .url(url)
}
