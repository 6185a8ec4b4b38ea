/*
 * Handles "client" URIs that join a Code With Me session and launches a client for it. Control
 * runs handle → handleOrError → join. join reads the "v" query parameter and builds a
 * ClientJoinData, either from a Base64 join link or from a prejoin call to an enterprise session
 * server. runCwm then launches the client and turns its launch stages into a progress
 * notification. joinCwme skips URI parsing and goes straight from a prejoin response to runCwm.
 * CWMLobbyError failures reach the user as a snackbar, while any other failure is only logged.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart.IntelliJToolCounterpart
import com.jetbrains.toolbox.gateway.error.CWMLobbyError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.jbclient.JBClientManager.JBClientLaunchStage
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.jbclient.model.ClientJoinData
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ToolDescription

import java.net.URI
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

class JBClientProtocolHandler(
    private val jbClientManager: JBClientManager,
    private val toolStateManager: ToolStateManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val sessionProvider: EnterpriseCodeWithMeSessionProvider,
    private val windowManager: WindowManager,
    private val snackbarManager: SnackbarManager,
    private val notificationManager: NotificationManager,
    private val i18n: StateFlow<I18n>,
    private val scope: CoroutineScope,
) : CodeWithMeJoinService, ProtocolHandler {

    /**
     * Only the host is checked, so any scheme with host "client" is routed here.
     */
    override fun canHandle(uri: URI): Boolean {
        return uri.host == "client"
    }

    override suspend fun handle(uri: URI) {
        try {
            handleOrError(uri)
        } catch (error: CWMLobbyError) {
            snackbarManager.showSnackbar(snackbarManager.inAppNotification(error.localized.localize(i18n.value)))
            Logger.warn(error, "Can't handle client uri=$uri")
        } catch (error: Throwable) {
            when (error) {
                else -> {
                    // ensureActive rethrows if the coroutine was cancelled, so cancellation is not
                    // logged and swallowed like an ordinary failure.
                    currentCoroutineContext().ensureActive()
                    Logger.warn(error, "Can't handle client uri=$uri")
                }
            }
        }
    }

    internal suspend fun handleOrError(uri: URI) {
        // Blank pieces from the leading slash or doubled slashes are dropped, e.g.
        // "/code-with-me//join" gives ["code-with-me", "join"].
        val segments = uri.path.split("/").filter { it.isNotBlank() }
        if (segments.isEmpty()) {
            throw CWMLobbyError.CWMError("no URI segments")
        }
        if (segments.first() != "code-with-me") {
            throw CWMLobbyError.CWMError("Unknown first segment: ${segments.first()}")
        }

        if (segments.size == 1) {
            throw CWMLobbyError.CWMError("no code with me subsegment")
        }

        // Segments after the second one are ignored.
        if (segments[1] == "join") {
            join(uri)
        } else {
            throw CWMLobbyError.CWMError("unknown segments after ${segments.first()}")
        }
    }

    override suspend fun join(joinLink: URI) {
        // "v" is the server origin ('c' or 't') followed by the link version number
        Logger.info("Going to join cwm session")
        val query = joinLink.parseQuery()
        val version = query.getOrError("v")
        if (version.isEmpty()) {
            throw CWMLobbyError.CWMError("version query parameter must not be empty")
        }

        if (version.length == 1) {
            throw CWMLobbyError.CWMError("version query parameter must have at least 2 characters")
        }

        // For "c1" the origin is 'c' and the number is 1. "t0" fails the positivity check, "cx"
        // fails toIntOrNull, and a lone "c" was already rejected by the length check.
        val serverOrigin = version[0]
        val versionString = version.substring(1)
        val versionInt = versionString.toIntOrNull() ?: throw CWMLobbyError.CWMError("Failed to convert version number '$versionString' to int")
        if (versionInt <= 0) {
            throw CWMLobbyError.CWMError("Version number must be positive, actual: $versionInt")
        }

        // Both known origins accept only link version 1, and any other origin character is
        // rejected.
        val clientJoinData = when (serverOrigin) {
            'c' -> {
                if (versionInt > 1) {
                    throw CWMLobbyError.CWMError("CWM link version is too new: $versionInt")
                }
                // The client build comes from the "build" parameter, and the join link is a Base64
                // URL-safe string in "joinLink".
                val version = BuildNumber(query.getOrError("build"))
                val joinLinkDecoded = decodeJoinLink(query.getOrError("joinLink"))
                ClientJoinData(IntelliJToolCounterpart.create(version), joinLinkDecoded, null)
            }

            't' -> {
                if (versionInt > 1) {
                    throw CWMLobbyError.CWMError("TBE link version is too new: $versionInt")
                }
                // A null prejoin result ends the join quietly, with no snackbar and no exception.
                getTbeJoinData(query) ?: run {
                    Logger.info("Didn't get client join data, will not continue")
                    return
                }
            }

            else -> {
                throw CWMLobbyError.CWMError("Unknown server origin prefix $serverOrigin")
            }
        }

        runCwm(clientJoinData)
    }

    private suspend fun runCwm(clientJoinData: ClientJoinData) {
        windowManager.showWindow()

        // launch returns a channel id, which identifies the tool for the state and settings
        // lookups below, together with a flow of launch stages.
        val (channelId, clientProgressChannel) = jbClientManager.launch(
            clientJoinData.version,
            clientJoinData.joinLink,
            clientJoinData.token
        )

        // No channel id means the client could not be launched
        if (channelId == null) {
            val installationError = snackbarManager.cwmClientInstallationError(
                stage = i18n.value.tr("Starting JetBrains Client {{version}} failed", "version" to clientJoinData.version.build.value),
                buildNumber = clientJoinData.version.build,
            )
            snackbarManager.showSnackbar(installationError)
            return
        }

        // This snackbar is shared by a failed Finished stage and by an exception inside the
        // progress flow.
        val handleInstallError: suspend () -> SnackbarResult? = {
            val installationError = snackbarManager.cwmClientInstallationError(
                stage = i18n.value.tr("Starting JetBrains Client {{version}} failed", "version" to clientJoinData.version.build.value),
                buildNumber = clientJoinData.version.build,
            )
            snackbarManager.showSnackbar(installationError)
        }

        // Every change in either the launch stage or the installed tool re-derives a notification.
        // Starting maps to null, and so does Downloading while the tool is not yet known;
        // filterNotNull drops these.
        val progressFlow = combineStates(clientProgressChannel, toolStateManager.getInstalledTool(channelId)) { launchStage, installedTool ->
            Logger.debug("Progress flow collection state: ($launchStage, $installedTool)")
            when (launchStage) {
                is JBClientLaunchStage.Downloading -> installedTool?.let {
                    ProgressNotification.InProgress(
                        title = it.state.title,
                        progress = (it.state as? ToolDescription.Companion.State.Updating)?.progressState,
                        isCancelable = it.state.isCancelable
                    )
                }

                is JBClientLaunchStage.Finished -> ProgressNotification.Finished.also {
                    if (!launchStage.result) {
                        // The error snackbar runs in its own coroutine on scope, and Finished is
                        // still emitted whatever the result.
                        scope.launch {
                            handleInstallError()
                        }
                    }
                }

                is JBClientLaunchStage.Starting -> null
            }
        }.filterNotNull()
            .catch {
                Logger.error(it, "Finalizing JBClient progress flow due to error")
                // catch emits nothing further, so the flow ends after the error snackbar is shown.
                handleInstallError()
            }
            .onEach { line -> Logger.debug("Emitting progress notification for channel $channelId.\n$line") }

        // The notification name falls back in three steps: the name with version from settings,
        // then the installed tool's plain name, then "JetBrains Client " with the build.
        val toolName = toolSettingsManager.getSettings(channelId).value?.let { settings ->
            toolStateManager.getInstalledTool(channelId).value?.toolNameWithVersion(settings)
        } ?: run {
            toolStateManager.getInstalledTool(channelId).value?.toolName
        } ?: run {
            "JetBrains Client ${clientJoinData.version.build}"
        }

        // Disconnecting from the notification cancels the install or update of this channel's tool
        // in a new coroutine.
        notificationManager.showCWMProgressNotification(
            deviceName = toolName,
            deviceStateFlow = progressFlow,
            disconnectDevice = { scope.launch { toolStateManager.cancelInstallOrUpdate(channelId) } })
    }

    /**
     * Uses dumbPrejoin with an explicit authorization value. A null session is logged and ends the
     * call without showing the user anything.
     */
    override suspend fun joinCwme(baseUrl: String, authorization: String, sessionId: String) {
        val cwmSession = sessionProvider.dumbPrejoin(baseUrl, sessionId, authorization)
        if (cwmSession == null) {
            Logger.warn("Can't get cwm session for id '$sessionId' from $baseUrl")
            return
        }
        val clientJoinData = createCwmeClientJoinData(cwmSession)
        runCwm(clientJoinData)
    }

    /**
     * A missing key becomes a CWMLobbyError, so handle shows it as a snackbar instead of a generic
     * failure.
     */
    private fun Map<String, String>.getOrError(key: String): String {
        return this[key] ?: throw CWMLobbyError.CWMError("$key query parameter is missing")
    }

    private fun validateUrl(url: String): URI {
        val allowedSchemas = listOf("https", "http")
        val uri = URI(url)
        if (uri.scheme?.lowercase() !in allowedSchemas) {
            throw CWMLobbyError.CWMError("URL scheme ${uri.scheme} is not allowed. Only ${allowedSchemas.joinToString()} are permitted.")
        }
        return uri
    }

    private suspend fun getTbeJoinData(query: Map<String, String>): ClientJoinData? {
        val baseUrl = query.getOrError("baseUrl").trimEnd('/')
        // only http(s) base URLs are accepted
        validateUrl(baseUrl)

        val sessionId = query.getOrError("sessionId")
        // A null prejoin response is passed up as null, and join treats that as a silent stop.
        val cwmSession = sessionProvider.prejoin(baseUrl, sessionId)
        if (cwmSession == null) {
            return null
        }
        return createCwmeClientJoinData(cwmSession)
    }

    private fun createCwmeClientJoinData(cwmSession: SessionPrejoinResponse): ClientJoinData {
        // The join token is optional and is passed as null when the response has none.
        val version = BuildNumber(cwmSession.ijClientBuildNumber)
        val joinLink = URI(cwmSession.joinLink)
        val counterpart = IntelliJToolCounterpart.create(version)
        return ClientJoinData(counterpart, joinLink, cwmSession.joinToken?.value)
    }

    private fun decodeJoinLink(joinLink: String): URI {
        try {
            // The URL-safe Base64 alphabet is used. Any decoding error or URI syntax error is
            // wrapped in CWMLobbyError, so handle reports it as a snackbar.
            val bytes = Base64.getUrlDecoder().decode(joinLink)
            val decodedLink = bytes.decodeToString()
            return URI(decodedLink)
        } catch (error: Exception) {
            throw CWMLobbyError.CWMError(error)
        }
    }
}
