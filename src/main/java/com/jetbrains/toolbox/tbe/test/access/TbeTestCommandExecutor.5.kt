package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tbe.test.access.api.VersionInfo
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

// Command handlers that list IDE versions and installed IDEs, install an IDE, check the TBE join state and run an IDE.
public class TbeTestCommandExecutor : KoinComponent {

    private fun executeListIdeVersions(ide: IdeId): TbeAccessCommandResult {
        Logger.debug("list versions: ${ide}")

        val tools = getAvailableToolProvider().state.value.tools
        // IDEs are matched by application type, and the first match wins.
        val tbt = tools.values.find { it.tool.applicationType.value == ide.value }
        return if (tbt != null) {
            val versions = tbt.versions.map { version ->
                VersionInfo(
                    version = version.version.name,
                    quality = version.version.quality.name,
                    qualityOrder = version.version.quality.order
                )
            }
            Logger.debug("list versions: ${ide} = ${versions}")
            TbeAccessCommandResult.IdeVersions(versions)
        } else {
            Logger.warn("ide ${ide} not found. Available ides: ${tools.values.map { it.tool.applicationType.value }}")
            TbeAccessCommandResult.Failed(ide.notFound())
        }
    }

    private fun executeListInstalledIdes(): TbeAccessCommandResult {
        // Only Idle channels are listed, other states are dropped, and version is always null.
        val installed = getToolManager().model.value.mapNotNull { (_, state) ->
            when (state) {
                is ChannelState.Idle -> {
                    val tool = state.tool
                    Ide(
                        ideId = IdeId(tool.toolId.value),
                        displayName = tool.toolName,
                        version = null
                    )
                }

                else -> null
            }
        }
        return TbeAccessCommandResult.InstalledIdes(installed)
    }

    private suspend fun executeInstallIde(ideId: IdeId, version: String?): TbeAccessCommandResult {
        Logger.debug("install: ${ideId} version ${version}")
        val tbt = getAvailableToolProvider().state.value.tools.values.find { it.tool.applicationType.value == ideId.value }
        // Without a version the stable build is used, otherwise the latest build of that version;
        // an unknown IDE leaves build null.
        val build = if (version == null) {
            tbt?.getStableToolBuild()
        } else {
            tbt?.let {
                it.latestBuildForVersion(version)
            }
        }

        if (build != null) {
            Logger.debug("install build: ${build}")
            Logger.debug("Checking if tools has license agreement")
            // The license agreement is accepted before install is called; tools without one skip
            // this.
            tbt?.tool?.licenseAgreement?.let {
                Logger.debug("License agreement found")
                getLicenseAgreementManager().acceptLicenseAgreement(it)
            }
            val channelId = getToolManager().install(build)
            val channelFlow = getToolManager().state[channelId]
            if (channelFlow != null) {
                // Wait for the first channel state and map it to the install outcome
                val isSettledFlow = channelFlow
                    .filter { it != null }
                    .map { it is ChannelState.Idle }
                // Suspends until the channel emits a non-null state, and only that first state
                // decides the outcome: anything other than Idle is reported as a failure. If the
                // flow completes without a non-null state, first() throws NoSuchElementException.
                val isInstalled = isSettledFlow.first()

                return if (isInstalled) {
                    TbeAccessCommandResult.Ok
                } else {
                    TbeAccessCommandResult.Failed("Can't install ${ideId}.")
                }
            } else {
                return TbeAccessCommandResult.Failed("Can't get channelState.")
            }
        } else {
            Logger.warn("ide ${ideId} or build for version ${version} not found")
            return TbeAccessCommandResult.Failed(ideId.notFound())
        }
    }

    private fun executeCheckIfJoinedTBE():TbeAccessCommandResult {
        val accountManager = getAccountManager()
        val enterpriseState = accountManager.getEnterprise().authState.value
        // Ok only when the enterprise auth state is null; any non-null state is put into the
        // failure message.
        val checkResult = if (enterpriseState == null) {
            TbeAccessCommandResult.Ok
        } else {
            TbeAccessCommandResult.Failed("authState=${enterpriseState}")
        }
        return checkResult
    }

    private suspend fun executeRunIde(request: IdeId): TbeAccessCommandResult {
        val channelId = getToolManager().findInstalledIde(request)?.key
        return if (channelId != null) {
            val toolLauncher = getToolLauncher()
            val resultDeferred = toolLauncher.launchTool(channelId)
            // The launch result value is discarded; an exception from await propagates instead of
            // becoming Failed.
            resultDeferred.await()
            TbeAccessCommandResult.Ok
        } else {
            TbeAccessCommandResult.Failed(request.notFound())
        }
    }

}
