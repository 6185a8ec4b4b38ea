package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult.Ok
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent

class TbeTestCommandExecutor : KoinComponent {

    private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)


    private suspend fun executeUninstallIde(ideId: IdeId): TbeAccessCommandResult {
        val installedIde = toolManager.findInstalledIde(ideId)

        if (installedIde != null) {
            val channelId = installedIde.key
            val channelState = toolManager.state[channelId]
                ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
            val isUninstalled = coroutineScope {
                // Subscribe before uninstalling so the state change is not missed.
                val finalState = async(start = CoroutineStart.UNDISPATCHED) {
                    channelState.finalState()
                }

                toolManager.uninstall(channelId)

                // Anything other than Uninstalled as the settled state counts as failure.
                finalState.await() is ChannelState.Uninstalled
            }

            if (isUninstalled) return Ok else return TbeAccessCommandResult.Failed(
                "Can't uninstall ${ideId}."
            )
        } else {
            return TbeAccessCommandResult.Failed(ideId.notFound())

        }

    }

    private suspend fun executeLeaveTbe(): TbeAccessCommandResult {
        // Logs out every account in the current snapshot before leaving the organization.
        accountManager.enterprise.accounts.value.forEach {
            accountManager.enterprise.logout(it.id)
        }
        enterpriseConfigManager.leaveOrganization()

        // Suspends until the enterprise account list becomes empty, so the command does not report
        // Ok while logouts are still being applied.
        accountManager.enterprise.accounts.filter { it.isEmpty() }.first()
        // Lets other coroutines run once before returning.
        yield()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeCheckIfUpdateAvailable(ideId: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(ideId)
        // Null when the IDE has no channel or the channel has no state.
        val channelState = channelInfo?.id?.let { idChannel ->
            toolManager.state[idChannel]
        } ?: return TbeAccessCommandResult.Failed(
            "Can't get channelState."
        )

        // Waits for the channel to settle into Idle, because update options are only read from an
        // Idle state.
        val state = channelState.filterIsInstance<ChannelState.Idle>().first()

        return if (state.changeOptions.update != null) {
            Ok
        } else {
            TbeAccessCommandResult.Failed("no update for $ideId")
        }
    }

    private suspend fun executeUpdate(ideId: IdeId): TbeAccessCommandResult {
        val channelInfo = findChannelInfo(ideId)
        // The offered update is read before updating, because it is needed afterwards to check the
        // resulting build.
        val update = channelInfo?.state?.changeOptions?.update

        if (channelInfo != null && update != null) {
            toolManager.update(channelInfo.id)

            val state = toolManager.state[channelInfo.id]
                ?: return TbeAccessCommandResult.Failed(
                    "Can't get channelState."
                )

            /**
             * lets just wait while state not minute instance of ChannelState.Updating.
             * during update channel state is [ChannelState.Updating] and goes into it's internal state machine,
             * we need to track it's changes, but in general case it fails into Idle state,
             * because version has not changed, so it doesn't suit
             */
            state.dropWhile { it !is ChannelState.Updating }.filter { it !is ChannelState.Updating }.first().let {
                // The first non-Updating state must carry the offered build id; an Idle state on
                // the old build means the update did not apply.
                return if (it.tool.buildNumber == update.build.build.id) Ok else TbeAccessCommandResult.Failed(
                    "Can't update ${ideId}."
                )
            }
        } else {
            return TbeAccessCommandResult.Failed("no update for $ideId")
        }
    }
}
