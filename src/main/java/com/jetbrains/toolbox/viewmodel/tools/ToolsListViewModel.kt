/*
 * Declares what a tool-list screen needs. It holds state flows for installed and available tools,
 * the current translations, license UI visibility, channels being opened and subscriptions. It
 * also holds commands, most of them keyed by ChannelId, to install, launch, update, downgrade,
 * uninstall or reorder tools. The two default error helpers read i18n, post through
 * snackbarManager and launch in coroutineScope, so every implementation must supply all three
 * before either helper is called.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

interface ToolsListViewModel {

    val isRemote: Boolean
    val i18n: StateFlow<I18n>
    val coroutineScope: CoroutineScope
    val snackbarManager: SnackbarManager
    val installed: StateFlow<DisplayedInstalledTools>
    val available: StateFlow<DisplayedAvailable>
    val licenseUIEnabled: StateFlow<Boolean>
    val currentlyOpening: StateFlow<Set<ChannelId>>
    val availableSubscriptions: StateFlow<DisplayedAvailableSubscriptions>

    fun install(toolId: ApplicationType, toolName: String, stableVersion: String, stableBuild: BuildNumber, isUnmanaged: Boolean)
    fun installLocalCounterpart(channelId: ChannelId)
    fun updateApplication(channelId: ChannelId)
    fun updateAll()
    fun scheduleApplicationsListRefresh()

    fun launchSetupWizard(channelId: ChannelId, toolId: ApplicationType): Job
    /**
     * wait defaults to false. runAs and runInSplitMode default to null, and the Path overload takes
     * runAsMode with no default.
     */
    fun launchTool(channelId: ChannelId, toolId: ApplicationType, wait: Boolean = false, runAs: RunAsMode? = null, runInSplitMode: Boolean? = null): Deferred<Unit>
    fun launchTool(toolPath: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit>

    fun shutdownTool(channelId: ChannelId, force: Boolean = false)
    suspend fun canUninstall(channelId: ChannelId): UninstallResult?
    fun uninstall(channelId: ChannelId)
    fun cancel(channelId: ChannelId)
    fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber)
    fun updateToSkipped(channelId: ChannelId)
    fun downgrade(channelId: ChannelId)
    fun revealed(toolId: ApplicationType)
    fun reorderTools(from: Int, to: Int)

    fun showLogs(channelId: ChannelId)

    /**
     * Both the translation and the snackbar run inside the launched coroutine, so the text uses
     * whatever i18n value is current when the coroutine runs. For example, toolName "IDE" with
     * toolVersion "2.1" gives "IDE 2.1 is outdated…". With a null version the message leaves the
     * version out.
     */
    fun showDisabledToolLaunchError(toolName: String, toolVersion: String? = null) {
        coroutineScope.launch {
            val errorText = if (toolVersion != null) {
                // Each pair passed to tr supplies the value for the matching {{…}} placeholder in
                // the template.
                i18n.value.tr(
                    "{{appName}} {{version}} is outdated and cannot be launched. Update the tool to the latest version.",
                    "appName" to toolName,
                    "version" to toolVersion
                )
            } else {
                i18n.value.tr(
                    "{{appName}} is outdated and cannot be launched. Update the tool to the latest version.",
                    "appName" to toolName,
                )
            }
            snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(errorText)
            )
        }
    }

    /**
     * The warning is logged and the text is built right away on the caller's thread. Only posting
     * the snackbar is deferred to coroutineScope, so the coroutine gets a string that is already
     * fixed.
     */
    fun showGenericLaunchError(toolName: String, toolVersion: String, error: Throwable) {
        Logger.warn(error, "Failed to launch $toolName $toolVersion")
        val message = error.message
        // When the Throwable has no message, the ": {{error}}" suffix is dropped, so the snackbar
        // never shows a literal "null".
        val errorText = if (message != null) {
            i18n.value.tr(
                "Failed to launch {{appName}} {{version}}: {{error}}",
                "appName" to toolName,
                "version" to toolVersion,
                "error" to message
            )
        } else {
            i18n.value.tr(
                "Failed to launch {{appName}} {{version}}",
                "appName" to toolName,
                "version" to toolVersion,
            )
        }

        coroutineScope.launch {
            snackbarManager.showSnackbar(
                snackbarManager.inAppNotification(errorText)
            )
        }
    }
}
