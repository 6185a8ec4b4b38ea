package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.ToolId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ToolVersionsViewModelImpl private constructor(
    override val state: StateFlow<ToolVersionsUiState>,
    private val toolStateManager: ToolStateManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val snackbarManager: SnackbarManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val i18n: StateFlow<I18n>,
    private val scope: CoroutineScope,
) : ToolVersionsViewModel {

    companion object {
        suspend fun create(
            toolId: ToolId,
            toolName: String,
            toolStateManager: ToolStateManager,
            uiLicenseAgreementManager: UILicenseAgreementManager,
            snackbarManager: SnackbarManager,
            toolInstallationDialog: ToolInstallationDialog,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope
        ): ToolVersionsViewModelImpl {
            val toolId = toolId.value
            // Both lookups are started before either is awaited, so they run at the same time
            // rather than one after the other.
            val toolsState = scope.async {
                toolStateManager.getOrderedTools(toolId)
            }

            val availableVersionsState = scope.async {
                toolStateManager.getAvailableVersions(toolId)
            }

            // The whole list is rebuilt whenever the installed tools, the available versions or
            // the language change.
            val state = combineStates(
                toolsState.await(),
                availableVersionsState.await(),
                i18nState,
            ) { toolsWithStatus, availableToolBuilds, i18nValue ->
                val availableVersions = availableToolBuilds?.versions ?: emptyList()

                val versions = availableVersions.map { availableToolVersions ->
                    val latestAvailableBuild = availableToolVersions.latestBuild
                    // If more than one installed channel carries this build number, lastOrNull
                    // makes the one latest in the ordered list win. Its channel id and state feed
                    // the row.
                    val installedTool = toolsWithStatus.lastOrNull { (channel, toolDescription) ->
                        toolDescription.buildNumber == latestAvailableBuild.id
                    }

                    val channelId =  installedTool?.first
                    val toolState = installedTool?.second?.state
                    val isToolInstalled = toolState?.isInstalled ?: false
                    // The id points at the newest build of this version, so installing from this
                    // row always targets that build.
                    val distributionId = DistributionId(toolId, availableToolVersions.versionName, latestAvailableBuild.id)

                    ToolVersionUiState(
                        toolId = toolId,
                        toolName = toolName,
                        versionName = availableToolVersions.versionName,
                        released = latestAvailableBuild.released,
                        buildNumber = latestAvailableBuild.id,
                        distributionId = distributionId,
                        isDefault = availableToolVersions.stable,
                        isInstalled = isToolInstalled,
                        isIdle = toolState?.isIdle() ?: true,
                        whatsNewAvailable = availableToolVersions.whatsNewAvailable,
                        channelId = channelId,
                        status = toolState?.displayNameStateFlow(i18nValue),
                        actionProgress = (toolState as? ToolDescription.Companion.State.Updating)?.progressState?.let { progress ->
                            ActionProgressViewModelImpl(
                                progress,
                                i18nState
                            )
                        }
                    )
                }

                ToolVersionsUiState(
                    toolName = toolName,
                    versions = versions.sortedByDescending { it.buildNumber },
                )
            }

            return ToolVersionsViewModelImpl(
                state,
                toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                toolInstallationDialog,
                i18nState,
                scope,
            )
        }
    }

    override fun install(distributionId: DistributionId, toolName: String, isUnmanaged: Boolean) {
        scope.launch {
            // If the build is no longer listed, nothing happens: no dialog, no error.
            val availableToolBuild = toolStateManager
                .getAvailableToolBuild(
                    distributionId.toolId,
                    distributionId.versionName,
                    distributionId.buildNumber
                )
                .value ?: return@launch

            try {
                val preInstallCheckResult = toolStateManager.canInstall(
                    distributionId.toolId,
                    distributionId.versionName,
                    distributionId.buildNumber
                )

                // A declined dialog ends the flow silently. The license is asked for only after
                // the dialog is confirmed.
                val shouldInstall = toolInstallationDialog.showDialog(preInstallCheckResult)

                if (shouldInstall) {
                    val licenseAccepted = uiLicenseAgreementManager.acceptLicenseAgreement(
                        availableToolBuild.toolName,
                        availableToolBuild.licenseAgreement
                    )

                    // Install starts only after the license agreement is accepted for this exact
                    // build.
                    if (licenseAccepted) {
                        toolStateManager.install(
                            distributionId.toolId,
                            distributionId.versionName,
                            distributionId.buildNumber,
                            isUnmanaged
                        )
                    }
                }
            } catch (error: Throwable) {
                // Only non-fatal environment errors are reported to the user; everything else propagates
                if (error !is EnvironmentError || error.isFatal()) throw error
                notifyError(error)
            }
        }
    }

    override fun cancel(channelId: ChannelId) {
        scope.launch {
            // Cancelling runs in the scope without waiting, so the caller returns at once.
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    /**
     * The message is localized with the language current when the error is reported, not when it
     * was raised.
     */
    private fun notifyError(error: EnvironmentError) {
        scope.launch {
            val snackbarInfo = snackbarManager.inAppNotification(
                error.localized.localize(i18n.value),
            )
            snackbarManager.showSnackbar(snackbarInfo)
        }
    }
}
