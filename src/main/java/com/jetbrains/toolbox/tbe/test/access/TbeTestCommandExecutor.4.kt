package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.isAdminLevelConfig
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

class TbeTestCommandExecutor : KoinComponent {

    private suspend fun executeGetInstalledPlugins(): TbeAccessCommandResult {
        // Waits for the initial load so the list reflects plugins that were already installed.
        pluginManager.awaitInitialLoading()
        return TbeAccessCommandResult.ListOfStrings(
            pluginManager.alreadyInstalledPlugins.value.values.map { it.readable }
        )
    }

    private fun executeGetHandledUrls(): TbeAccessCommandResult {
        return TbeAccessCommandResult.ListOfStrings(
            testJetBrainsProtocolHandler.arrivedLinks.map { it.toString() }
        )
    }

    private fun executeCompleteTechnicalOnboarding(): TbeAccessCommandResult {
        // Other storage fields are kept as they are by copy.
        storageManager.storage.update { it.copy(onboardingStep = Onboarding.finished) }
        return TbeAccessCommandResult.Ok
    }

    private fun executeGetUserAgreementInfo(): TbeAccessCommandResult {
        return TbeAccessCommandResult.EndUserAgreement(
            accepted = endUserAgreementManager.accepted,
            lastAccepted = endUserAgreementManager.lastAccepted
        )
    }

    private fun executeUpdateUserAgreement(agreementUpdate: TbeAccessCommandResult.EndUserAgreement): TbeAccessCommandResult {
        // A null field leaves the stored value unchanged, so a partial update is allowed.
        agreementUpdate.accepted?.let { endUserAgreementManager.accepted = it }
        agreementUpdate.lastAccepted?.let { endUserAgreementManager.lastAccepted = it }
        return TbeAccessCommandResult.Ok
    }

    suspend fun executeJoinTBE(): TbeAccessCommandResult {

        val currentConfig = configManager.config.value
        // Must run before the null check so an admin-level config gets its own message; it is
        // called on a possibly null config.
        if (currentConfig.isAdminLevelConfig()) {
            return TbeAccessCommandResult.Failed("Admin machine config exists in the file system.")
        }
        // Any other existing machine config blocks joining as well. Joining needs no config and no
        // active enterprise account.
        if (currentConfig != null) {
            val currentServers = configManager.config.value?.machineConfig?.tbeServerUrl
            return TbeAccessCommandResult.Failed(
                "Machine config already exists for serverUrl=${currentServers}"
            )
        }

        val enterpriseAccountProvider = accountManager.enterprise
        if (enterpriseAccountProvider.activeAccount.value != null) {
            return TbeAccessCommandResult.Failed("Enterprise account already exists.")
        }

        // Suspends until the UI shows a candidate enterprise config modal, which supplies the
        // config URL.
        val uiStateResult = awaitUIState<UIModalState.CandidateEnterpriseConfig>()

        val configUrl = uiStateResult.configUrl

        val enterpriseConfigLink = invitationManager.readAndValidate(configUrl)
            ?: return TbeAccessCommandResult.Failed(
                "Cannot read and validate machine config from $configUrl"
            )

        // The config is accepted before the invitation is marked done and before the login URL is
        // opened from that same link.
        configManager.acceptConfigFromLink(enterpriseConfigLink)
        invitationManager.done()
        urlHandler.openUrl(enterpriseAccountProvider.initiateLogin(enterpriseConfigLink.config))
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeAwaitJoinTBE(): TbeAccessCommandResult {
        // Without a machine config this fails at once instead of waiting for an enterprise
        // account.
        if (configManager.config.value == null) {
            return TbeAccessCommandResult.Failed("Machine config does not exist.")
        }

        // wait until an enterprise account is active
        accountManager.enterprise.activeAccount.filterNotNull().first()

        // Waits for the first settled refresh status. Only Failed is reported, and any other
        // settled status gives Ok.
        val refreshResult = applicationsRefresher.status
            .filter { it !is ApplicationsRefreshStatus.InProgress }.first() // ignore in-progress statuses

        return if (refreshResult is ApplicationsRefreshStatus.Failed) {
            TbeAccessCommandResult.Failed(
                "Refresh failed with ${refreshResult.error}."
            )
        } else TbeAccessCommandResult.Ok
    }

    private fun executeCheckIfToolboxVersionRestricted(): TbeAccessCommandResult =
        when (versionUpdateDialogProvider.dialog.value) {
            is ToolboxVersionUpdateDialog.UnsupportedVersion -> {
                TbeAccessCommandResult.Failed("Version dialog is not empty.")
            }

            else -> {
                TbeAccessCommandResult.Ok
            }
        }

    private fun executeListIdes(): TbeAccessCommandResult {
        val ides = availableToolProvider.state.value.tools
            .values.map {
                Ide(
                    ideId = IdeId(it.tool.applicationType),
                    name = it.tool.name
                )
            }
        Logger.debug("listIdes: ${ides.joinToString()}")
        return TbeAccessCommandResult.AvailableIdes(ides)
    }
}
