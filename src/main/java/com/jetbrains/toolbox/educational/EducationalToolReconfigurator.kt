/*
 * Prepares a tool instance to open a course, in two steps. First it installs the JetBrains Academy
 * plugin, described by a PluginInfo whose version and channel come from the OpenCourseRequest.
 * Then it tries to add the course's own plugins by launching the tool headless with an
 * installCoursePlugins command. The progress flow moves from NotStarted to InProgress to Finished,
 * and displayName shows the step that is running. On each path that returns, the same ToolInstance
 * passed in comes back, and the outcome is reported only through progress.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.LocalizableStringEx
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

/**
 * A tool reconfigurator for the Educational code tool that installs the
 * JetBrains Academy plugin and the appropriate education plugin for the
 * selected course.
 */
class EducationalToolReconfigurator(
    private val jetBrainsAcademyPluginInstaller: JetBrainsAcademyPluginInstaller,
    private val processLauncher: ProcessLauncher,
    private val toolUninstaller: ToolUninstaller,
    private val openCourseRequest: OpenCourseRequest,
) : ToolReconfigurator {
    /**
     * Observers read the result of reconfigure from this flow, most usefully from its Finished
     * value.
     */
    private val _progress = MutableStateFlow<State>(State.NotStarted)

    val progress = _progress.asStateFlow()

    /**
     * Starts with the preparing text and is replaced before each install step, so it always names
     * the step in progress.
     */
    private val displayNameState = MutableStateFlow<LocalizableStringEx>(trl("Preparing for course launch…"))
    override val displayName: StateFlow<LocalizableString> = displayNameState.asStateFlow()

    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
        _progress.emit(State.InProgress)

        val pluginInfo = PluginInfo(
            JetBrainsAcademyPluginId,
            "JetBrainsAcademy",
            openCourseRequest.minPluginVersion,
            openCourseRequest.pluginChannel
        )
        displayNameState.emit(trl("Installing JetBrains Academy plugin…"))
        val jbaPluginInstalled = jetBrainsAcademyPluginInstaller.installJetBrainsAcademyPlugin(
            toolInstance,
            pluginInfo,
        )
        // When the plugin install fails, the course plugins step is skipped and Finished reports
        // false for both results.
        if (!jbaPluginInstalled) {
            Logger.warn("Failed to install `${pluginInfo.pluginId}` plugin")
            _progress.emit(State.Finished(jetBrainsAcademyPluginInstalled = false, additionalPluginsInstalled = false))
            return toolInstance
        }

        // Course plugins are tried only when canUninstall returns UninstallResult.Success; any
        // other result gives false without launching the tool. A failed launch is caught and
        // logged, and it is also reported as false.
        val additionalPluginsInstalled = if (toolUninstaller.canUninstall(toolInstance) == UninstallResult.Success) {
            displayNameState.emit(trl("Installing additional plugins for course…"))
            try {
                installCoursePlugins(toolInstance)
                true
            } catch (e: Exception) {
                Logger.error(e, "Failed to install additional course plugins via `installCoursePlugins` command")
                false
            }
        } else {
            false
        }

        _progress.emit(State.Finished(jetBrainsAcademyPluginInstalled = true, additionalPluginsInstalled = additionalPluginsInstalled))
        return toolInstance
    }

    /**
     * Runs the tool with course arguments built from the request. For example, source "abc" and
     * courseId "42" give installCoursePlugins --abc 42 -Djava.awt.headless=true. The headless
     * property stops the tool from opening a window while it runs.
     */
    private fun installCoursePlugins(toolInstance: ToolInstance) {
        val toolParameters = ToolParameters.of(toolInstance)
        val processParameters = ProcessParameters(
            listOf(
                "installCoursePlugins",
                "--${openCourseRequest.source}",
                openCourseRequest.courseId,
                "-Djava.awt.headless=true",
            ),
            true,
            true,
        )

        processLauncher.launch(toolParameters, processParameters)
    }

    /**
     * reconfigure emits InProgress when it starts and exactly one Finished before it returns. The
     * Finished value records whether each install step succeeded.
     */
    sealed interface State {
        data object NotStarted : State
        data object InProgress : State

        /**
         * @param jetBrainsAcademyPluginInstalled Whether the plugin installation was successful.
         * @param additionalPluginsInstalled Whether installing the additional plugins was successful.
         */
        data class Finished(val jetBrainsAcademyPluginInstalled: Boolean, private val additionalPluginsInstalled: Boolean) : State
    }
}
