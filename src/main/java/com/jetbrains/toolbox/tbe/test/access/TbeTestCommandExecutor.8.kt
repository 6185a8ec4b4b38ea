package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tbe.test.access.api.AccountData
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent

class TbeTestCommandExecutor : KoinComponent {

    private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)

    private suspend fun findLocalToolInfo(id: IdeId): TbeAccessCommandResult {
        val info = findChannelInfo(id)
            ?: return TbeAccessCommandResult.Failed("can't find $id")
        val toolInfo = toolManager.model.value[info.id]
            ?: return TbeAccessCommandResult.Failed("Couldn't find meta for ${info.id}")
        val tool = toolInfo.tool
        /**
         * Only an installed tool has a build number and directories to report. A channel that is
         * known but not installed gives Failed rather than partial data.
         */
        return if (tool is InstalledTool) {
            val toolInstance = ToolInstance(toolInfo.channel, tool)

            @Suppress("DEPRECATION")
            val installInfo = toolInfo.channel.installationDirectory

            val configDir = intellijDirsPathResolver.resolveConfigurationDirectoryPath(toolInstance)
            val vmOptionsFile = toolInstance.getVmoptionsPath()

            // The vmoptions and configuration paths may be null, but the installation directory
            // and build number are always filled.
            TbeAccessCommandResult.LocalToolInfo(
                vmOptionsFile?.toFile()?.absolutePath,
                configDir?.toString(),
                installInfo.toFile().absolutePath,
                tool.buildNumber.toString()
            )
        } else {
            TbeAccessCommandResult.Failed("Tool in ${info.id} is not installed yet")
        }
    }

    private suspend fun executeLogin(accountData: AccountData): TbeAccessCommandResult.Ok {
        // The login also serves as the account's display name.
        val testParams = AccountProvider.provideAccount(
            login = accountData.jbaLogin,
            password = accountData.password,
            name = accountData.jbaLogin,
            email = accountData.email
        )
        accountManager.jba.handleCredentials(testParams.account, testParams.authorization)
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeLogout(): TbeAccessCommandResult {
        // Logs out every account listed at this moment. An account added after this point is not
        // logged out here, but the wait below still needs the list to become empty.
        accountManager.jba.accounts.value.forEach { account -> accountManager.jba.logout(account.id) }
        // Wait until every account is gone
        accountManager.jba.accounts.filter { it.isEmpty() }.first()
        executeLeaveTbe()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeShowWindow(): TbeAccessCommandResult {
        windowManager.showWindow()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeHideWindow(): TbeAccessCommandResult {
        windowManager.hideWindow()
        return TbeAccessCommandResult.Ok
    }

    private fun findChannelInfo(id: IdeId): ChannelStateWithId? {
        // Returns the first channel whose tool id matches, in map iteration order. Iterating a
        // copy keeps the loop off the live model.
        for ((channelId, channelState) in toolManager.model.value.toList()) {
            if (channelState.tool.toolId == id) {
                return ChannelStateWithId(channelId, channelState)
            }
        }

        return null
    }

    private fun IdeId.notFound(): String = "can't find IDE with id ${this.value}"

    private fun ToolManager.findInstalledIde(id: IdeId): Map.Entry<ChannelId, ChannelState>? {
        // Matches on tool id only and returns null when no channel matches.
        model.value.entries.forEach {
            val toolId = it.value.tool.toolId
            if (toolId == id) return it
        }
        return null
    }

    /**
     * Among versions whose name matches exactly, keeps the one with the greatest latest build id
     * and returns null when none match. The result pairs that version's latest build with this
     * tool.
     */
    fun ToolWithVersions.latestBuildForVersion(versionName: String): ToolBuild? {
        return versions.filter { it.version.name == versionName }
            .maxByOrNull { it.latestBuild.id }
            ?.let { ToolBuild(tool, it.version, it.latestBuild) }
    }
}
