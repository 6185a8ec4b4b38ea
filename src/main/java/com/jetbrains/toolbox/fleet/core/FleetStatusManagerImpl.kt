/*
 * Tracks running Fleet instances through a local dock HTTP API. The API's address, CSRF token and
 * lock are files in the Fleet caches directory. The init block watches the tool model for channels
 * holding an installed Fleet and starts a repeating task that calls status() and publishes a
 * channel-to-status map through the status StateFlow. status() lists ships from the dock, maps
 * each ship's workspace to a channel using the workspace-to-channel file, then asks each ship's
 * own host for its URL and usage. shutdown and openUri use the same address and token lookup to
 * send CSRF-guarded POSTs.
 */
package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.fleet.FleetStatus
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.fleet.core.dto.ShipDto
import com.jetbrains.toolbox.fleet.core.dto.UsageInfoDto
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import java.net.ConnectException
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class FleetStatusManagerImpl(
    private val fileSystem: FileSystem,
    private val toolManager: ToolManager,
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
    scope: CoroutineScope,
) : FleetStatusManager {

    /**
     * Holds the result of the latest poll. Each poll replaces the whole map, and a failed poll
     * replaces it with an empty map.
     */
    private val ideStatuses =
        MutableStateFlow(mapOf<ChannelId, FleetStatus>())
    override val status = ideStatuses.asStateFlow()

    /**
     * Used only as the read timeout of the HTTP client.
     */
    private val TIMEOUT = 5.seconds
    private val SHIPS_PATH = "/ships"
    private val URL_PATH = "/url"
    private val USAGE_PATH = "/usage"
    private val SHUTDOWN_PATH = "/shutdown"
    private val HANDLE_URL = "/handleFleetUrl"

    /**
     * All four files sit side by side in the same caches directory. They are read again on every
     * call rather than cached.
     */
    private val cachesDir = fleetCachesDir()
    private val dockAddressFile: Path = cachesDir.resolve("dock.address")
    private val dockCsrfTokenFile: Path = cachesDir.resolve("dock.csrftoken")
    private val dockLockFile: Path = cachesDir.resolve("dock.lock")
    private val workspaceToChannel: Path = cachesDir.resolve("workspace-to-channel.txt")

    /**
     * Lazy, so the client is built on the first request, not when the manager is constructed.
     */
    private val httpClient: OkHttpClient by lazy { createHttpClient() }
    private val json = Json {
        // responses may contain keys the DTOs don't declare
        ignoreUnknownKeys = true
    }

    init {
        scope.launch {
            toolManager.model
                .mapNotNull { channels ->
                    // channels that hold an installed Fleet
                    channels.mapNotNull { (channelId, channelState) ->
                        channelId.takeIf {
                            // A channel counts only when it holds an installed tool whose id is
                            // Fleet. Channels with other tools or without an installed tool are
                            // dropped.
                            channelState is ChannelState.HoldsInstalledTool &&
                                channelState.tool.toolId == WellKnownApplications.fleet
                        }
                    }
                }
                .distinctUntilChanged()
                .collectLatest { fleetChannelIds ->
                    if (fleetChannelIds.isEmpty()) return@collectLatest
                    // collectLatest cancels this block when the set of Fleet channels changes, so
                    // the task belongs to the current set. The poll is scheduled strictly every 2
                    // seconds.
                    backgroundTaskScheduler.runRepeatingTask(
                        BackgroundTaskScheduler.TaskSchedule.Strict(delay = 2.seconds),
                        BackgroundTaskScheduler.TaskSchedule.Disabled
                    ) {
                        val newIdeStatuses = try {
                            status()
                        } catch (e: CancellationException) {
                            // Rethrown so that cancellation stops the task instead of being
                            // recorded as an empty status map.
                            throw e
                        } catch (e: Throwable) {
                            // A ConnectException is logged without its stack trace. Any other
                            // error is logged with it.
                            if (e is ConnectException) {
                                Logger.trace("Can't fetch Fleet status: ${e.message}")
                            } else {
                                Logger.trace(e, "Can't fetch Fleet status")
                            }
                            emptyMap()
                        }
                        ideStatuses.value = newIdeStatuses
                    }
                }
        }
    }

    private suspend fun status(): Map<ChannelId, FleetStatus> {
        // If the lock or token file is missing, or the address cannot be read, no ships are
        // reported.
        val address = getHostAddress() ?: return mapOf()
        val response = httpClient.get("$address$SHIPS_PATH") ?: return mapOf()
        val workspaceChannelIdMapping = getWorkspaceChannelIdMapping()
        // If decoding fails, the result is an empty map. Ships whose shipState is null are dropped
        // before channel matching.
        val response1 = try {
            json.decodeFromString<Map<String, ShipDto>>(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.trace(e, "Failed to decode Fleet response + $response")
            mapOf<String, ShipDto>()
        }.values.mapNotNull { it.shipState }
        // A ship is skipped when its workspace has no channel in the mapping file or when its /url
        // or /usage request returns null. The usage decode is not caught here, so a bad usage body
        // fails the whole poll and the init block's catch publishes an empty map. The map is keyed
        // by channel, so when two ships share a channel, only the last one is kept.
        return response1.mapNotNull { ship ->
            val channelId = workspaceChannelIdMapping[ship.workspaceId] ?: return@mapNotNull null
            val urlVSCode =
                httpClient.get("${ship.workspaceHost}:${ship.workspacePort}$URL_PATH")
                    ?: return@mapNotNull null
            val usageInfo =
                httpClient.get("${ship.workspaceHost}:${ship.workspacePort}$USAGE_PATH")
                    ?: return@mapNotNull null
            val usageInfoDto = json.decodeFromString<UsageInfoDto>(usageInfo)
            channelId to FleetStatus(
                ship.workspaceId,
                urlVSCode,
                null,
                users = usageInfoDto.users.map { FleetStatus.UserInfo(it.name, it.firstSeenUTC, it.lastSeenUTC, it.gone) }
            )
        }.toMap()
    }

    /**
     * Throws UnsupportedOperationException when no workspace in the mapping file belongs to the
     * channel. Returns false if the dock address, token or ship list is unavailable.
     */
    override suspend fun shutdown(channelId: ChannelId): Boolean {
        val workspaceChannelIdMapping = getWorkspaceChannelIdMapping()
        if (workspaceChannelIdMapping.values.none { it == channelId }) {
            throw UnsupportedOperationException()
        }
        val address = getHostAddress() ?: return false
        val csrfToken = getCsrfToken() ?: return false
        val response = httpClient.get("$address$SHIPS_PATH") ?: return false
        val shipDtoMap = json.decodeFromString<Map<String, ShipDto>>(response)
        // any stops at the first ship whose shutdown POST succeeds. For example, with ships A and
        // B on one channel, if A's POST returns true, B is never contacted. A failed POST counts
        // as false, and the loop tries the next ship.
        return shipDtoMap.filterValues { ship ->
            ship.shipState?.let { workspaceChannelIdMapping[it.workspaceId] } == channelId
        }.keys.any { shipId ->
            try {
                httpClient.post("$address$SHIPS_PATH/$shipId$SHUTDOWN_PATH", csrfToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.warn(e, "Failed to shutdown Fleet")
                null
            } == true
        }
    }

    /**
     * Each non-blank line holds a workspace id and a channel id separated by a space. For example,
     * "ws1 stable" becomes "ws1" to ChannelId("stable"). A line without a space throws during
     * destructuring. For a duplicated workspace id, the last line wins.
     */
    private fun getWorkspaceChannelIdMapping(): Map<String, ChannelId> {
        if (!fileSystem.exists(workspaceToChannel)) return mapOf()
        return fileSystem.read(workspaceToChannel) { readUtf8() }.lines()
            .filter { it.isNotBlank() }.map {
                val (path, channelId) = it.split(" ")
                path to ChannelId(channelId)
            }.toMap()
    }

    private fun getHostAddress(): String? {
        // The address is trusted only while both the lock and the token files exist.
        if (!fileSystem.exists(dockLockFile) || !fileSystem.exists(dockCsrfTokenFile)) return null
        return try {
            fileSystem.read(dockAddressFile) { readUtf8() }.trim()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A read error or a blank file both give null.
            return null
        }.takeIf { it.isNotBlank() }
    }

    private fun getCsrfToken(): String? {
        // Unlike getHostAddress, a read error here yields an empty string rather than null, so
        // callers go on and send a blank token.
        if (!fileSystem.exists(dockLockFile) || !fileSystem.exists(dockCsrfTokenFile)) return null
        return try {
            fileSystem.read(dockCsrfTokenFile) { readUtf8() }.trim()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * A connect timeout of 1 second and no retries make an absent dock fail fast. A zero call
     * timeout leaves the whole call unlimited in OkHttp, so only the connect and read timeouts
     * apply.
     */
    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            readTimeout(TIMEOUT)
            connectTimeout(1.seconds)
            callTimeout(Duration.ZERO)
            dispatcher(com.jetbrains.toolbox.network.dispatcher)
            protocols(listOf(Protocol.HTTP_1_1))
            retryOnConnectionFailure(false)
        }.build()
    }

    /**
     * Returns false when there is no dock address or token. Otherwise it returns whether the POST
     * succeeded. Errors are logged and also give false.
     */
    override suspend fun openUri(uri: URI): Boolean {
        Logger.info("Trying to open Fleet with dock api, uri: $uri")
        val hostAddress = getHostAddress() ?: return false
        Logger.info("Host address is present: $hostAddress")
        return try {
            val csrfToken = getCsrfToken() ?: return false
            Logger.info("Calling Fleet Dock HTTP API /$HANDLE_URL with body '$uri'")
            httpClient.post("$hostAddress$HANDLE_URL", csrfToken, "$uri")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.info(e) { "Can't send a notification to the already running Fleet" }
            false
        }

    }

    private suspend fun OkHttpClient.get(url: String): String? {
        val req = Request.Builder().url("http://$url").get().build()
        newCall(req).await().use { response ->
            return if (response.isSuccessful) {
                response.body?.use { it.string() }
            } else {
                Logger.warn("Request to $url failed with exit code: ${response.code}: ${response.message}")
                null
            }
        }
    }

    private suspend fun OkHttpClient.post(
        url: String,
        csrf: String,
        stringBody: String? = null
    ): Boolean {
        val CSRF_TOKEN = "Fleet-CSRF-Token"
        // Uses an empty body when none is given, because OkHttp requires a body for POST.
        val body = stringBody?.toRequestBody() ?: ByteArray(0).toRequestBody()
        val req = Request.Builder().url("http://$url").post(body).header(CSRF_TOKEN, csrf).build()
        newCall(req).await().use { response ->
            return response.isSuccessful
        }
    }
}
