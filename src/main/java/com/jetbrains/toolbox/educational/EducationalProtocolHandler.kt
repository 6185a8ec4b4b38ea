/*
 * Turns "educational" URIs into a course-opening flow. parse reads the query into an
 * OpenCourseRequest, handle stops concurrent duplicates of the same URI, and
 * processOpenCourseRequest runs the steps in a fixed order. Those steps wait briefly for a
 * progress session, optionally log in, find or install a compatible tool, reconfigure it, and
 * launch it with openCourse arguments. Progress events go to EducationalProgressManager under the
 * request's sessionId, and usage counters are logged at the request, installation and dialog
 * stages. Failing to find or configure a tool ends the flow with an error notification rather than
 * an exception.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.educational.progress.EducationalProgressManager
import com.jetbrains.toolbox.educational.progress.ProgressEvent
import com.jetbrains.toolbox.educational.progress.SessionId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * processingUris is the only mutable state here; every collaborator is injected and used per
 * request.
 */
class EducationalProtocolHandler(
    private val educationalJBALoginManager: EducationalJBALoginManager,
    private val educationalToolManager: EducationalToolManager,
    private val educationalToolReconfiguratorFactory: EducationalToolReconfiguratorFactory,
    private val educationalProgressManager: EducationalProgressManager,
    private val toolManager: ToolManager,
    private val toolLauncher: ToolLauncher,
    private val statisticsManager: StatisticsManager,
    private val i18n: I18n,
    private val notifications: Notifications,
    private val windowManager: WindowManager,
    private val os: OS.Type,
) : ProtocolHandler {

    // to prevent processing same uri requests multiple times
    private val processingUris = ConcurrentHashMap.newKeySet<URI>()

    /**
     * Only the host is compared, so any scheme, path or query passes here; parse can still reject
     * the URI later.
     */
    override fun canHandle(uri: URI): Boolean {
        return uri.host == "educational"
    }

    override suspend fun handle(uri: URI) {
        // An unparsable URI returns silently, before the window is shown or the URI is recorded.
        val openCourseRequest = parse(uri) ?: return
        // This runs before the duplicate check, so a repeated URI still brings the window forward.
        windowManager.showWindow()
        // add returns false while an equal URI from another call is still in flight. URI equality
        // compares components, so the same link clicked twice matches.
        if (!processingUris.add(uri)) {
            Logger.info("$uri is already processing")
            return
        }
        try {
            processOpenCourseRequest(openCourseRequest)
        } catch (t: Throwable) {
            // The URI is removed on both the failure path and the normal path. Cancellation also
            // arrives as a Throwable, so a cancelled request can be retried.
            processingUris.remove(uri)
            throw t
        }
        processingUris.remove(uri)
    }

    private suspend fun processOpenCourseRequest(openCourseRequest: OpenCourseRequest) {
        // This runs before the first reportProgress, so a session that connects within the wait is
        // already registered when Started is reported.
        waitForProgressSessionConnection(openCourseRequest)
        educationalProgressManager.reportProgress(
            openCourseRequest.sessionId, ProgressEvent.Started
        )
        statisticsManager.logger.logVararg(
            Fus.Counters.Educational.openCourseRequest
        ) {
            courseId = openCourseRequest.courseId
            source = openCourseRequest.source
        }

        if (openCourseRequest.needToLogin) {
            // The login result only decides whether the window is shown again; the flow continues
            // even when login does not succeed.
            val loggedIn = educationalJBALoginManager.initiateJBALoginAndWait()
            if (loggedIn) {
                windowManager.showWindow()
            }
        }

        val toolInstallationInfo = findSuitableToolOrInstall(openCourseRequest)
        statisticsManager.logger.logVararg(
            Fus.Counters.Educational.toolInstallation
        ) {
            courseId = openCourseRequest.courseId
            source = openCourseRequest.source
            tool = toolInstallationInfo?.tool?.toolId
            version = toolInstallationInfo?.tool?.buildNumber
            // Null is tested first, so installed is read only on real info; installed false means
            // an existing tool was found.
            installation = when {
                toolInstallationInfo == null -> FusEnums.EducationalToolInstallation.FAILED_TO_INSTALL
                toolInstallationInfo.installed -> FusEnums.EducationalToolInstallation.INSTALLED
                else -> FusEnums.EducationalToolInstallation.FOUND
            }
        }

        val channelId = toolInstallationInfo?.channelId
        // Null covers a failed search or install. Past this check, the code reads
        // toolInstallationInfo without safe calls.
        if (channelId == null) {
            val notificationMessage = i18n.tr("Failed to find or install IDE to open a course")
            notifications.showErrorMessage(notificationMessage)
            return
        }


        educationalProgressManager.reportProgress(
            openCourseRequest.sessionId, ProgressEvent.Configuring
        )
        val configurator = educationalToolReconfiguratorFactory.createToolReconfigurator(openCourseRequest)
        // Reconfiguration is started first, then the configurator's progress flow is read until
        // its first Finished state. If the flow ends without one, first throws
        // NoSuchElementException out through handle.
        toolManager.reconfigure(channelId, configurator)
        val result = configurator.progress.first { it is EducationalToolReconfigurator.State.Finished }
                as EducationalToolReconfigurator.State.Finished
        // Only the plugin flag of the Finished state decides whether configuration succeeded.
        if (!result.jetBrainsAcademyPluginInstalled) {
            educationalProgressManager.reportProgress(
                openCourseRequest.sessionId, ProgressEvent.Error(ProgressEvent.ErrorKind.ConfigurationFailed)
            )
            // show notification
            val toolVersion = toolInstallationInfo.tool.versionName
            val toolName = toolInstallationInfo.tool.toolName
            val notificationMessage =
                i18n.tr("Failed to configure {{toolName}} {{toolVersion}} to open a course",
                        "toolName" to toolName, "toolVersion" to toolVersion)
            notifications.showErrorMessage(notificationMessage)
            return
        }
        educationalProgressManager.reportProgress(
            openCourseRequest.sessionId, ProgressEvent.Configured
        )

        val launchArgs = createOpenCourseCommandArgs(openCourseRequest)

        // await suspends until the launch completes, so Finished is reported only after launch.
        toolLauncher.launchTool(channelId, null, false, null, launchArgs).await()
        educationalProgressManager.reportProgress(
            openCourseRequest.sessionId, ProgressEvent.Finished
        )

        // This counter is reached only when every earlier step succeeded.
        statisticsManager.logger.logVararg(
            Fus.Counters.Educational.openCourseDialog
        ) {
            courseId = openCourseRequest.courseId
            source = openCourseRequest.source
            tool = toolInstallationInfo.tool.toolId
            version = toolInstallationInfo.tool.buildNumber
        }
    }

    private suspend fun waitForProgressSessionConnection(openCourseRequest: OpenCourseRequest) {
        // SessionId.NULL means no session was requested, so there is nothing to wait for.
        if (openCourseRequest.sessionId == SessionId.NULL) return
        // The loop polls every 100 ms for up to 1 s, which is about ten checks. A timeout yields
        // null, which is ignored; the check below only picks the log message.
        withTimeoutOrNull(SESSION_CONNECTION_MAX_WAITING_TIME) {
            while (!educationalProgressManager.sessions.containsKey(openCourseRequest.sessionId)) {
                Logger.debug("Can't find connection for sessionId ${openCourseRequest.sessionId}")
                delay(SESSION_CONNECTION_CHECK_INTERVAL)
            }
        }
        if (educationalProgressManager.sessions.containsKey(openCourseRequest.sessionId)) {
            Logger.debug("Connection for sessionId ${openCourseRequest.sessionId} found!")
        } else {
            Logger.debug("No connection for sessionId ${openCourseRequest.sessionId}")
        }
    }


    private suspend fun findSuitableToolOrInstall(
        openCourseRequest: OpenCourseRequest
    ): EducationalToolManager.InstalledToolInfo? {
        // onEach runs before first inspects a state, so the terminal state is also reported as
        // progress. first then stops collecting.
        val state = educationalToolManager
            .findSuitableToolOrInstall(
                compatibleToolIds = openCourseRequest.compatibleToolIds, minVersion = openCourseRequest.minToolVersion
            )
            .onEach { state ->
                educationalProgressManager.reportProgress(openCourseRequest.sessionId, state.toProgressMessage())
            }
            .first { state -> state is EducationalToolManager.TerminalToolInstallationState }
        // Any terminal state other than InstalledOrFound yields null.
        return (state as? EducationalToolManager.InstalledOrFound)?.info
    }

    /**
     * The when has no else, so a new ToolInstallationState subtype will not compile until it is
     * mapped here.
     */
    private fun EducationalToolManager.ToolInstallationState.toProgressMessage(): ProgressEvent = when (this) {
        EducationalToolManager.Started -> ProgressEvent.ToolInstallationStarted
        EducationalToolManager.NotFound -> ProgressEvent.Error(ProgressEvent.ErrorKind.ToolNotFound)
        is EducationalToolManager.Installing -> ProgressEvent.ToolInstallation(this.build)
        EducationalToolManager.Failed -> ProgressEvent.Error(ProgressEvent.ErrorKind.ToolInstallationFailed)
        is EducationalToolManager.InstalledOrFound -> ProgressEvent.ToolInstalledOrFound(this.info)
    }


    private fun parse(uri: URI): OpenCourseRequest? {
        // Keys are removed as they are read, so the map left over holds only unrecognised
        // parameters, which become courseParams. For example, courseId=1&source=s&tools=A&foo=bar
        // leaves {foo=bar}.
        val parsedUri = uri.parseQuery().toMutableMap()
        val courseId = parsedUri.remove("courseId") ?: return null
        val source = parsedUri.remove("source") ?: return null
        // courseId, source and a non-blank tools value are required; missing any one gives null.
        val toolIdsString = parsedUri.remove("tools") ?: return null
        if (toolIdsString.isBlank()) {
            return null
        }
        // Missing versions default to BuildNumber.ZERO. For minPluginVersion this falls below both
        // thresholds, so no course parameters are passed.
        val minToolVersion = parsedUri.remove("minToolVersion")?.let { BuildNumber(it) } ?: BuildNumber.ZERO
        val minPluginVersion = parsedUri.remove("minPluginVersion")?.let { BuildNumber(it) } ?: BuildNumber.ZERO
        val pluginChannel = parsedUri.remove("pluginChannel") ?: "stable"
        val sessionId = SessionId.from(parsedUri.remove("sessionId"))
        // toBoolean gives true only for "true", ignoring case; any other value means no login.
        val needToLogin = parsedUri.remove("login")?.toBoolean() ?: false
        // Each comma-separated piece becomes an ApplicationType without trimming.
        val compatibleToolIds = toolIdsString.split(",").map { ApplicationType(it) }
        return OpenCourseRequest(
            courseId = courseId,
            source = source,
            compatibleToolIds = compatibleToolIds,
            minToolVersion = minToolVersion,
            minPluginVersion = minPluginVersion,
            pluginChannel = pluginChannel,
            sessionId = sessionId,
            needToLogin = needToLogin,
            courseParams = parsedUri
        )
    }

    /**
     * Creates arguments for openCourse command in Educational plugin
     */
    private fun createOpenCourseCommandArgs(openCourseRequest: OpenCourseRequest): List<String> {
        // Thresholds are checked from highest down. At PLUGIN_2025_7 or above, {foo=bar} becomes
        // "--foo", "bar". Between the two thresholds it becomes a single "--course-params" JSON
        // argument. Below both, nothing is added.
        val courseParamsArgs = if (openCourseRequest.minPluginVersion >= PLUGIN_2025_7) {
            openCourseRequest.courseParams.flatMap { (k, v) -> listOf("--$k", v) }
        } else if (openCourseRequest.minPluginVersion >= PLUGIN_2025_3) {
            var courseParamsJson =
                Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), openCourseRequest.courseParams)
            // Windows argument parsing strips unescaped double quotes, so they are
            // backslash-escaped there; elsewhere the JSON passes unchanged.
            if (os.isWindows()) {
                courseParamsJson = courseParamsJson.replace("\"", "\\\"")
            }
            listOf("--course-params", courseParamsJson)
        } else {
            emptyList()
        }

        // The source value becomes a flag name; for example, source "s" with course 1 gives
        // openCourse --s 1.
        return listOf(
            "openCourse",
            "--${openCourseRequest.source}",
            openCourseRequest.courseId
        ) + courseParamsArgs
    }


    companion object {
        /**
         * These two durations bound the session wait: the maximum total wait and the pause between
         * checks.
         */
        private val SESSION_CONNECTION_MAX_WAITING_TIME = 1.toDuration(DurationUnit.SECONDS)
        private val SESSION_CONNECTION_CHECK_INTERVAL = 100.toDuration(DurationUnit.MILLISECONDS)

        /**
         * These are the plugin-version thresholds that select the course-parameter argument
         * format.
         */
        private val PLUGIN_2025_3 = BuildNumber("2025.3")
        private val PLUGIN_2025_7 = BuildNumber("2025.7")
    }
}
