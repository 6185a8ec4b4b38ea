/*
 * Builds the view state for the Toolbox App's own update and carries out user requests to start an
 * update or change its update channel. A single combined state is derived from four flows: tool
 * channel states, settings, the available-tools feed and restart blockers. The public update
 * method reads that derived state to pick a result, and only starts an update through ToolManager
 * once no blocker stops it. Changing the update option writes the chosen quality back into
 * settings, and the settings flow then feeds back into the derived state.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate.local

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.DevToolboxQuality
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.net.URL
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.sample
import org.tinylog.kotlin.Logger

class LocalSelfUpdateViewModel(
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    restartInhibitor: AppRestartInhibitor,
    private val availableTools: StateFlow<AvailableTools>,
    private val notificationManager: NotificationManager,
    private val osIntegrationManager: OSIntegrationManager,
) :
    SelfUpdateViewModel {

    /**
     * Recomputed whenever any of the four sources emits, so every field below reflects one
     * consistent snapshot of tools, settings, feed and blockers.
     */
    override val state = combineStates(
        toolManager.model,
        settingsManager.settings,
        availableTools,
        restartInhibitor.restartBlockedBy
    ) { tools, settings, availableTools, restartBlockedBy ->
        val toolboxUpdateInfo = tools[WellKnownChannelId.Toolbox]
        // When the Toolbox channel is missing, this and the next value fall back to null and
        // false.
        val availableUpdate = toolboxUpdateInfo?.changeOptions?.update
        val directoryIsNotWritable =
            toolboxUpdateInfo?.changeOptions?.status == ChangeOptions.Status.DirectoryIsNotWritable

        // Stores only the order number of the configured quality, so the UI must match it against
        // the order field of each option.
        val selectedUpdateToOption = settings.update.filter.quality.order
        val toolboxApp = availableTools.tools[WellKnownApplications.toolbox]
        // One option per distinct quality among the feed's Toolbox versions, sorted by ascending
        // order; empty when the feed has no Toolbox entry.
        val updateToOptions = toolboxApp?.versions
            ?.asSequence()
            ?.map { toolVersion -> toolVersion.version.quality }
            ?.distinct()
            ?.sortedBy { it.order }
            ?.map {
                // The fourth argument is true only for the quality whose order equals
                // DevToolboxQuality's.
                InstalledToolSettingsViewState.UpdateOption(
                    it.order,
                    it.name,
                    it.description,
                    it.order == DevToolboxQuality.order,
                    it.avoidBetterQualities
                )
            }
            ?.toList() ?: emptyList()

        // Only active-connection blockers are counted; updating-tool blockers are collected
        // separately below.
        val activeConnectionsCount = restartBlockedBy.count {
            it is AppRestartInhibitor.BlockOwner.ActiveConnection
        }

        // Keeps the owner of each updating-tool blocker, which update() later looks up in
        // toolManager.channelState for logging.
        val nonIdleTools = restartBlockedBy
            .filterIsInstance<AppRestartInhibitor.BlockOwner.UpdatingTool>()
            .map { it.owner }
        // A target build already set on the channel takes priority over the offered update build.
        // Any other state uses only the offered build.
        val toolboxBuild: ToolBuild? = when (toolboxUpdateInfo) {
            is ChannelState.HasTargetBuild -> {
                toolboxUpdateInfo.build ?: availableUpdate?.build
            }

            else -> {
                availableUpdate?.build
            }
        }

        // A null build can only mean no offer and no target build, so version text and whatsNew
        // stay empty.
        if (toolboxBuild == null) {
            // no toolbox update is available
            SelfUpdateViewState(
                updateAvailable = false,
                updateRunning = false,
                downloadingProgress = null,
                updateDownloaded = false,
                directoryIsNotWritable = directoryIsNotWritable,
                version = "",
                nameAndVersion = "",
                whatsNew = null,
                updateToOptions = updateToOptions,
                selectedUpdateToOption = selectedUpdateToOption,
                activeConnectionsCount = activeConnectionsCount,
                nonIdleTools = nonIdleTools
            )
        } else {
            // For a version named 2.3.1, version becomes "2.3.1" and nameAndVersion becomes
            // "Toolbox App 2.3.1".
            val updateMachineReadableVersion = toolboxBuild.version.name
            val updateShownVersion =
                "Toolbox App ${updateMachineReadableVersion}"
            // The channel state is non-null here, because a null state would have left
            // toolboxBuild null. Any state other than these three, such as Downloading or
            // Verifying, counts as running.
            val updateRunning = toolboxUpdateInfo !is ChannelState.Idle
                    && toolboxUpdateInfo !is ChannelState.Refreshing
                    && toolboxUpdateInfo !is ChannelState.SelfUpdatePending

            // Throttled with sample(1000), so the UI sees at most one progress change per second,
            // while getValue still reads the live value.
            val updateProgressFlow = if (toolboxUpdateInfo is ChannelState.Downloading) {
                DerivedStateFlow(
                    getValue = { toolboxUpdateInfo.progress.value.value },
                    flow = toolboxUpdateInfo.progress.value
                        .sample(1000) // sample at most once per second
                )
            } else if (toolboxUpdateInfo is ChannelState.Verifying || toolboxUpdateInfo is ChannelState.Unpacking) {
                /* the download is complete at this point, so report full progress */
                MutableStateFlow(1f)
            } else {
                // Other states carry no progress, so the UI gets no progress flow.
                null
            }

            SelfUpdateViewState(
                updateAvailable = true,
                updateRunning = updateRunning,
                downloadingProgress = updateProgressFlow,
                updateDownloaded = toolboxUpdateInfo is ChannelState.SelfUpdatePending,
                directoryIsNotWritable = directoryIsNotWritable,
                version = updateMachineReadableVersion,
                nameAndVersion = updateShownVersion,
                whatsNew = toolboxBuild.build.whatsNew,
                updateToOptions = updateToOptions,
                selectedUpdateToOption = selectedUpdateToOption,
                activeConnectionsCount = activeConnectionsCount,
                nonIdleTools = nonIdleTools
            )
        }
    }

    /**
     * Searches every build of every Toolbox version in the feed for the running build number;
     * returns null if the feed lacks it.
     */
    override val whatsNewInCurrentBuild: WhatsNew? get() {
        val toolboxData = availableTools.value.tools[WellKnownApplications.toolbox]
        return toolboxData?.versions?.flatMap { it.builds }?.firstOrNull {
            it.id == Build.buildNumber
        }?.whatsNew
    }

    /**
     * The checks run in a fixed order: no update, then already running, then not yet downloaded
     * (starts the download at once), then force. Only after that are blockers considered. For
     * example, with a downloaded update, force false and one active connection, the result is
     * HasBlockers.
     */
    override fun update(force: Boolean): SelfUpdateViewModel.UpdateResult {
        val currentState = state.value
        if (!currentState.updateAvailable) {
            return SelfUpdateViewModel.UpdateResult.NoUpdateAvailable
        } else if (currentState.updateRunning) {
            return SelfUpdateViewModel.UpdateResult.AlreadyRunning
        } else if (!currentState.updateDownloaded) {
            return update()
        } else if (force) {
            return update()
        } else if ((currentState.activeConnectionsCount > 0) || (currentState.nonIdleToolsCount > 0)) {
            if (currentState.nonIdleToolsCount > 0) {
                // Each entry reads as the tool id, a colon, and the simple class name of its
                // channel state, or null when the tool has no channel state.
                val description = currentState.nonIdleTools.joinToString {
                    "${it}:${
                        toolManager.channelState[it]?.value?.javaClass?.simpleName
                    }"
                }
                Logger.info("Tools preventing Toolbox from the update: $description")
            }

            return SelfUpdateViewModel.UpdateResult.HasBlockers
        } else {
            return update()
        }

    }

    /**
     * Any earlier failure notification is cleared first, so a repeat attempt does not stack old
     * messages.
     */
    private fun update(): SelfUpdateViewModel.UpdateResult {
        notificationManager.clearSelfUpdateFailNotification()
        if (state.value.directoryIsNotWritable) {
            // When the install path has no parent, the message below drops the path placeholder.
            val installPath = osIntegrationManager.installationPath.parent
            val message = installPath?.let {
                trl(
                    "Cannot install the update. The Toolbox App is installed in " +
                            "a directory {{path}} that cannot be modified. Please reinstall it to a user-writable " +
                            "location to enable updates.",
                    "path" to it.toString()
                )
            } ?: trl(
                "Cannot install the update. The Toolbox App is installed in " +
                        "a directory that cannot be modified. Please reinstall it to a user-writable " +
                        "location to enable updates."
            )

            notificationManager.showSelfUpdateFailNotification(
                message,
                URL("https://www.jetbrains.com/help/toolbox-app/toolbox-app-silent-installation.html#tba_installation")
            )
        }
        // Runs whether or not the directory is writable, so the result is always Started.
        toolManager.update(WellKnownChannelId.Toolbox)
        return SelfUpdateViewModel.UpdateResult.Started
    }

    /**
     * Rebuilds an ApplicationQuality from the option and replaces only the update filter's
     * quality, keeping all other settings through nested copy calls.
     */
    override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) {
        settingsManager.updateSettings {
            it.copy(
                update = it.update.copy(
                    filter = it.update.filter.copy(
                        quality = ApplicationQuality(
                            option.description,
                            option.text,
                            option.order,
                            option.avoidBetterQualities
                        )
                    )
                )
            )
        }
    }
}
