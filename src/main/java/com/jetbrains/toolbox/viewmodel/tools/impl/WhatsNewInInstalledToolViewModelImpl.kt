/*
 * Builds the view model for one installed tool channel's what's-new panel and sends the panel's
 * update, cancel and skip actions to the tool state manager. The companion factory fetches the
 * what's-new, installed-tool and settings flows concurrently. It then merges them with the
 * localisation flow into one UI state flow that is recomputed whenever any input changes. The
 * instance keeps that flow and reads its current value when skipping, so skip acts on the update
 * the panel last showed. Each action runs in a coroutine launched in the scope given to the
 * factory.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Instances come only from create because the constructor is private. The scope it receives is
 * also the scope every action is launched on.
 */
class WhatsNewInInstalledToolViewModelImpl private constructor(
    private val channelId: ChannelId,
    override val state: StateFlow<WhatsNewInInstalledToolUiState?>,
    private val toolStateManager: ToolStateManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val scope: CoroutineScope
) : WhatsNewInInstalledToolViewModel {

    /**
     * The dialog gets the result of canUpdate for this channel. The update runs only if the dialog
     * returns true; a false answer changes nothing.
     */
    override fun update() {
        scope.launch {
            val userConfirmation =
                toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId))
            if (userConfirmation) {
                toolStateManager.update(channelId)
            }
        }
    }

    /**
     * Callers do not wait for the cancel, because it runs in the view model's scope.
     */
    override fun cancelUpdate() {
        scope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    override fun skipUpdate() {
        scope.launch {
            // The build number comes from the update shown in the current footer. If the state,
            // footer or update is null, the coroutine returns without skipping.
            val buildId = state.value?.footer?.whatsNewInTool?.update?.distributionId?.buildNumber
                    ?: return@launch

            toolStateManager.skipUpdate(channelId, buildId.value)
        }
    }

    companion object {

        /**
         * Suspends until all three lookups finish. The state flow is built once here, and the view
         * model only exposes it.
         */
        suspend fun create(
            channelId: ChannelId,
            displayForUpdate: Boolean,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            toolInstallationDialog: ToolInstallationDialog,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope
        ): WhatsNewInInstalledToolViewModel {
            // The three lookups start together with async and are awaited below, so the wait is
            // that of the slowest one rather than their sum. In update mode no feed is fetched; a
            // flow fixed at null is used, because the notes come from the update item.
            val whatsNewFinder =
                scope.async {
                    if (displayForUpdate) {
                        SingleStateFlow(null)
                    } else {
                        toolStateManager.getWhatsNew(channelId = channelId)
                    }
                }
            val installedToolFinder =
                scope.async { toolStateManager.getInstalledTool(channelId = channelId) }
            val settingsFinder =
                scope.async { toolSettingsManager.getSettings(channelId = channelId) }
            val whatsNewState = whatsNewFinder.await()
            val stateState = installedToolFinder.await()
            val settings = settingsFinder.await()

            val whatsNewInInstalledToolState: StateFlow<WhatsNewInInstalledToolUiState?> =
                combineStates(
                    whatsNewState,
                    stateState,
                    settings,
                    i18nState
                ) { whatsNew, toolState, toolSettings, i18n ->
                    if (toolState == null) {
                        // A missing installed tool gives a null UI state rather than an error, for
                        // as long as the lookup reports none.
                        Logger.warn("Couldn't find installed tool($channelId)")
                        return@combineStates null
                    }
                    if (toolSettings == null) {
                        Logger.warn("No settings available for channel $channelId")
                        return@combineStates null
                    }

                    // update is null when the tool has no pending update, which leaves the footer
                    // null and hidden.
                    val update = InstalledToolViewState.UpdateItem.from(toolState)
                    val displayProgress = toolState.state is ToolDescription.Companion.State.Updating
                    // The footer shows for an update that is ready to apply, or while the tool is
                    // busy with anything but uninstalling. For example, an idle tool whose update
                    // is not yet ready gives false.
                    val displayFooter =
                        update != null &&
                            (update.isReadyToApply || !toolState.state.isIdle() && !toolState.state.isUninstalling())
                    // Update mode names the pending update and falls back to the plain tool name;
                    // otherwise the name includes the installed version.
                    val displayName =
                        if (displayForUpdate) {
                            update?.displayName
                                ?: toolState.toolNameWithoutVersion(toolSettings = toolSettings)
                        } else {
                            toolState.toolNameWithVersion(toolSettings = toolSettings)
                        }

                    // Update mode shows the update's own notes; otherwise it shows the separately
                    // fetched feed.
                    val displayedWhatsNew = if (displayForUpdate) update?.whatsNew else whatsNew
                    val updateState =
                        update?.let {
                            // The what's-new link appears only outside update mode and only when
                            // the update has notes.
                            ToolUpdateFooterViewState(
                                whatsNewInTool =
                                    InstalledToolViewState.WhatsNewInToolViewState(
                                        toolId = toolState.toolId,
                                        toolName =
                                            toolState.toolNameWithoutVersion(
                                                toolSettings = toolSettings
                                            ),
                                        channelId = channelId,
                                        version = toolState.versionName,
                                        build = toolState.buildNumber,
                                        update = update
                                    ),
                                installProgress =
                                    InstallProgressViewState(
                                        title =
                                            toolState.state.displayNameStateFlow(i18n),
                                        actionProgress =
                                            (toolState.state as? ToolDescription.Companion.State.Updating)
                                                ?.progressState
                                                ?.let {
                                                    // A progress view model exists only while the state
                                                    // is Updating and carries a progress state. In any
                                                    // other state the progress is null.
                                                    ActionProgressViewModelImpl(
                                                        it,
                                                        i18nState
                                                    )
                                                }
                                    ),
                                displayProgress = displayProgress,
                                displayWhatsNewLink = !displayForUpdate && update.whatsNew != null
                            )
                        }

                    WhatsNewInInstalledToolUiState(
                        toolName = displayName,
                        toolId = toolState.toolId,
                        build = toolState.buildNumber,
                        whatsNew = displayedWhatsNew,
                        footer = updateState,
                        displayFooter = displayFooter
                    )
                }

            return WhatsNewInInstalledToolViewModelImpl(
                channelId = channelId,
                toolStateManager = toolStateManager,
                state = whatsNewInInstalledToolState,
                toolInstallationDialog = toolInstallationDialog,
                scope = scope
            )
        }
    }
}
