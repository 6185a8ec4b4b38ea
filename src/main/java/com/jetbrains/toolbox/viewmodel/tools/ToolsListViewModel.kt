package com.jetbrains.toolbox.viewmodel.tools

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

    fun install(toolId: String, version: String, channelId: String, installPath: String, isUpdate: Boolean)
    fun installLocalCounterpart(toolId: String)
    fun updateApplication(toolId: String)
    fun updateAll()
    fun scheduleApplicationsListRefresh()

    fun launchSetupWizard(itemId: String, channelId: String): Job
    /**
     * isSilent defaults to false. runAsMode and extra default to null, and the Path overload takes
     * runAsMode with no default.
     */
    fun launchTool(itemId: String, channelId: String, isSilent: Boolean = false, runAsMode: RunAsMode? = null, extra: Boolean? = null): Deferred<Unit>
    fun launchTool(toolPath: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit>

    fun shutdownTool(toolId: String, force: Boolean = false)
    /**
     * Suspends, and the result is nullable, so callers must handle a null UninstallResult.
     */
    suspend fun canUninstall(id: String): UninstallResult?
    fun uninstall(toolId: String)
    fun cancel(toolId: String)
    fun skipUpdate(toolId: String, version: String)
    fun updateToSkipped(toolId: String)
    fun downgrade(id: String)
    fun revealed(toolId: String)
    fun reorderTools(from: Int, to: Int)

    fun showLogs(toolId: String)

    /**
     * Translation happens inside the coroutine, so the I18n current when it runs is used. A null
     * toolVersion picks the message without a version.
     */
    fun showDisabledToolLaunchError(toolName: String, toolVersion: String? = null) {
        coroutineScope.launch {
            val errorText = if (toolVersion != null) {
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
     * Unlike the disabled-tool variant, the text is translated right away and only showing the
     * snackbar is deferred to the coroutine.
     */
    fun showGenericLaunchError(toolName: String, toolVersion: String, error: Throwable) {
        // The full throwable goes to the log, while the snackbar shows only its message.
        Logger.warn(error, "Failed to launch $toolName $toolVersion")
        val message = error.message
        // A throwable with a null message gets the shorter text rather than an empty error part.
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
