package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.tbe.test.access.api.EnterpriseAccount
import com.jetbrains.toolbox.tbe.test.access.api.GlobalState
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.Failed
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.Ok
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

class TbeTestCommandExecutor : KoinComponent {
    private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)

    private fun executeChangeIdeUpdateQuality(update: TbeAccessCommand.ChangeIdeUpdateQuality): TbeAccessCommandResult = findChannelInfo(update.id)
        ?.let { channel ->
            toolManager.changeChannelSettings(channel.id) { settings ->
                settings.copy(updateQuality = update.quality)
            }
            /**
             * Ok means the settings change was submitted; the resulting channel state is not
             * awaited.
             */
            Ok
        }
        ?: Failed("can't find ${update.id}")

    // The channel state flow is looked up even when no channel matches the id
    private suspend fun executeCheckIfDowngradeAvailable(id: IdeId): TbeAccessCommandResult =
        toolManager.state[findChannelInfo(id)?.id]
            ?.filterIsInstance<ChannelState.Idle>()
            ?.first()
            ?.let { state ->
                if (state.changeOptions.downgrade != null) {
                    // Reached only after the channel emits Idle, so a channel that never becomes
                    // Idle keeps this suspended.
                    Ok
                }
                else {
                    Failed("no downgrade for $id")
                }
            }
            ?: Failed("Can't get channelState.")

    /**
     * The downgrade is started only if the current change options already offer one; otherwise
     * Failed is returned without calling downgrade.
     */
    private suspend fun executeDowngrade(id: IdeId): TbeAccessCommandResult = findChannelInfo(id)
        ?.let { channelInfo ->
            channelInfo.state.changeOptions?.downgrade?.let { downgrade ->
                toolManager.downgrade(channelInfo.id)
                // After starting the downgrade, wait for the first settled state (Idle, Error,
                // TbeError or Disabled), not just any next emission.
                toolManager.state[channelInfo.id]
                    ?.dropWhile { !(it is ChannelState.Idle || it is ChannelState.Error || it is ChannelState.TbeError || it is ChannelState.Disabled) }
                    ?.filter { it is ChannelState.Idle || it is ChannelState.Error || it is ChannelState.TbeError || it is ChannelState.Disabled }
                    ?.first()
                    ?.let {
                        // Terminal states are cast to State; success means the installed build
                        // equals the build that was offered as the downgrade.
                        if ((it as State).tool.buildNumber == downgrade.build.build.id) {
                            Ok
                        }
                        else {
                            Failed("Can't downgrade $id.")
                        }
                    }
                    ?: Failed("Can't get channelState.")
            }
            ?: Failed("no downgrade for $id")
        }
        ?: Failed("no downgrade for $id")

    private suspend fun executeCheckForUpdates(): TbeAccessCommandResult {
        Logger.info("Checking for updates ...")
        applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        // Suspends until the refresher reports a FetchUpdatesResult status; earlier statuses are
        // skipped.
        val checkResult = applicationsRefresher.status
            .dropWhile { it !is FetchUpdatesResult }
            .filter { it is FetchUpdatesResult }
            .first()
        Logger.info("Check for updates is completed")

        // Any FetchUpdatesResult other than FinishedSuccessfully counts as a failure.
        if (checkResult is ApplicationsRefreshStatus.FinishedSuccessfully) {
            return Ok
        }
        else {
            return Failed("Refresh has failed.")
        }
    }


    private suspend fun executeResetSettings(id: IdeId): TbeAccessCommandResult = findChannelInfo(id)
        ?.let { channelInfo ->
            toolManager.resetSettings(channelInfo.id)
            // Non-local return, so a missing state flow ends the whole command with Failed.
            val channelState = toolManager.state[channelInfo.id] ?: return Failed("Can't get channelState.")
            // Reset counts as done only once the channel is Idle with nothing left to reset and no
            // pending update; until then this suspends.
            channelState
                .dropWhile { !(it is ChannelState.Idle && !it.changeOptions.canReset && !it.updateStatus.hasUpdate) }
                .filter { it is ChannelState.Idle && !it.changeOptions.canReset && !it.updateStatus.hasUpdate }
                .first()
            Ok
        }
        ?: Failed("can't find $id")

    private fun executeGetAppState(): TbeAccessCommandResult {
        val globalState = when (val global = uiGlobalState.state.value) {
            is UIModalState.Normal -> GlobalState.Normal
            is UIModalState.CandidateEnterpriseConfig -> GlobalState.CandidateEnterpriseConfig
            else -> GlobalState.Other(global::class.java.name)
        }

        // Null when there is no active enterprise account.
        val activeAccount = accountManager.getEnterprise().activeAccount.value?.let { EnterpriseAccount(it.fullName, it.email, it.tbeServerUrl) }

        return TbeAccessCommandResult.AppState(globalState, activeAccount)
    }

    /**
     * Returns Nothing, so no command result is produced for this command.
     */
    private suspend fun executeExitToolbox(): Nothing {
        exitTrigger.exit("Exit is triggered via API")
    }

}
