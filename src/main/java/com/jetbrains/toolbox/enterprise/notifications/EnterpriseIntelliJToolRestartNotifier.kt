/*
 * Sends a restart notification to a running IntelliJ-based IDE over its local HTTP API and turns
 * the outcome into a small result type. notifyOfRestartNecessity first checks that the tool is
 * running and resolves its local address from the vmoptions. It then tries the newer endpoint and
 * falls back to the legacy one when the first yields no usable response. A 200 reply with a body
 * is decoded as JSON, and its status decides between Closed, which carries the IDE's pid, and
 * Skipped. Connection and parsing failures map to NotRunning, Skipped or Killed, while coroutine
 * cancellation is rethrown.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotificationApiResponse
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * Notifies a running IntelliJ-based IDE that it needs to restart after updates were applied.
 */
class EnterpriseIntelliJToolRestartNotifier(
    private val intellijAddressParser: IntelliJLocalAddressInfoProvider,
    private val httpUtilsConnector: HttpUtilsConnector,
    private val toolRunningStatusChecker: ToolRunningStatusChecker,
    private val notificationPayloadComposer: EnterpriseRestartNotificationPayloadComposer,
) {

    /**
     * Outcome of one notification attempt; only Closed carries data, the pid reported by the IDE.
     */
    sealed interface IntelliJToolResponse {
        data object NotRunning : IntelliJToolResponse
        data object Skipped : IntelliJToolResponse
        data object Killed : IntelliJToolResponse
        data class Closed(val pid: Long) : IntelliJToolResponse
        val isClosed: Boolean get() = this is Closed
        val isSkipped: Boolean get() = this == Skipped
    }

    /**
     * Returns NotRunning when the tool isn't running, its address can't be resolved, or neither
     * endpoint gives a response. Returns Skipped for a non-200 or bodiless reply or a status other
     * than "accepted", and Killed when the body can't be read or decoded.
     */
    suspend fun notifyOfRestartNecessity(toolInstance: ToolInstance, updates: EnterpriseToolUpdates) : IntelliJToolResponse {
        if (!toolRunningStatusChecker.isRunning(toolInstance)) {
            Logger.info { "Tool is not running ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}. Cannot send restart notification." }
            return IntelliJToolResponse.NotRunning
        }

        val address = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: return IntelliJToolResponse.NotRunning

        val ideUrl = address.baseUrl

        // Fall back to the legacy endpoint when the IDE doesn't know the new one
        val response = sendModernNotification(toolInstance, address, updates)
            ?: sendOldNotification(toolInstance, address, updates)
            ?: return IntelliJToolResponse.NotRunning

        // The body is closed here because handleResponse, which would otherwise consume and close
        // it, is not reached on this path.
        if (response.code != 200 || response.body == null) {
            response.body?.close()
            Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an invalid response. Response code=${response.code}")
            return IntelliJToolResponse.Skipped
        }

        // A null from handleResponse, meaning the read or decode failed without cancellation, is
        // reported as Killed.
        val ideResponse = handleResponse(response, toolInstance, ideUrl) ?: return IntelliJToolResponse.Killed

        // For example, a decoded status "accepted" with pid 1234 gives Closed(1234); any other
        // status string gives Skipped.
        return if (ideResponse.status == "accepted") IntelliJToolResponse.Closed(ideResponse.pid) else IntelliJToolResponse.Skipped
    }

    /**
     * Returns null both when connect yields nothing and on a 404, so the caller falls back to the
     * legacy endpoint in either case.
     */
    private suspend fun sendModernNotification(toolInstance: ToolInstance, address: IntelliJLocalAddressInfo, updates: EnterpriseToolUpdates): Response? {

        val payload = notificationPayloadComposer.composeNotificationPayload(updates)
        val body = httpUtilsConnector.json.encodeToString(EnterpriseRestartNotificationPayload.serializer(), payload)

        Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at `${address.baseUrl}` via `tbe-restart-notification`")
        val response = httpUtilsConnector.connect("tbe-restart-notification", body, address) ?: return null

        return when (response.code) {
            404 -> {
                // The 404 response is closed before the fallback request, since the caller never
                // receives it.
                response.close()
                Logger.info("${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} doesn't support `tbe-restart-notification` endpoint")
                null
            }
            else -> response
        }
    }

    /**
     * The legacy payload is built from the tool instance as well as the updates; a null from
     * connect here ends the attempt as NotRunning.
     */
    private suspend fun sendOldNotification(toolInstance: ToolInstance, address: IntelliJLocalAddressInfo, updates: EnterpriseToolUpdates): Response? {

        val payload = notificationPayloadComposer.composeOldNotificationPayload(toolInstance, updates)
        val body = httpUtilsConnector.json.encodeToString(IntelliJApiNotification.serializer(), payload)

        Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at `${address.baseUrl}` via `restart-notification`")
        return httpUtilsConnector.connect("restart-notification", body, address)
    }

    private suspend fun handleResponse(response: Response, toolInstance: ToolInstance, ideUrl: String): IntelliJNotificationApiResponse? {
        try {
            val responseBody = response.body ?: return null
            // use closes the source whatever the outcome; a null string is treated like a missing
            // body.
            val contents = responseBody.source().use { httpUtilsConnector.readResponseString(it) } ?: return null

            val updateNotificationResponse: IntelliJNotificationApiResponse =
                httpUtilsConnector.json.decodeFromString(IntelliJNotificationApiResponse.serializer(), contents)

            Logger.debug("IDE ${toolInstance.channel.installationDirectory} server notification triggered from ${ideUrl}: $updateNotificationResponse")

            return updateNotificationResponse
        } catch (e: Exception) {
            // ensureActive rethrows if the coroutine was cancelled, so cancellation propagates
            // instead of being logged and turned into null.
            currentCoroutineContext().ensureActive()
            Logger.info("IDE ${toolInstance.channel.installationDirectory} server connection to $ideUrl cancelled: $e")
        }

        return null
    }
}
