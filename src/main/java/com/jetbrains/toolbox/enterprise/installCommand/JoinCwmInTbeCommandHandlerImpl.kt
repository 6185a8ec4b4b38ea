/*
 * Handles a join command by securing an enterprise account that matches the command's machine
 * config URL, then fetching its auth header and joining the session. If an account whose server
 * URL doesn't prefix that URL is already active, handling stops. With no active account, it opens
 * a candidate-config modal and waits up to ten minutes for one to appear. The failure paths shown
 * log a warning and return without throwing.
 */
package com.jetbrains.toolbox.enterprise.installCommand

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.installCommands.InstallCommand
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService
import com.jetbrains.toolbox.network.DownloadManager
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class JoinCwmInTbeCommandHandlerImpl(
    private val accountManager: AccountManager,
    private val uiGlobalState: UIGlobalState,
    private val joinService: CodeWithMeJoinService,
    private val downloadManager: DownloadManager,
) : JoinCwmInTbeCommandHandler {

    override suspend fun handle(installCommand: InstallCommand.JoinCwmInTbe) {
        val account = accountManager.getEnterprise().activeAccount.value
        val machineConfigUrl = installCommand.machineConfigUrl.toString()
        val effectiveAccount: ToolboxEnterpriseAccount
        if (account != null) {
            // This is a plain string prefix check with no normalisation, so a trailing slash on
            // tbeServerUrl that the config URL lacks makes it fail.
            if (machineConfigUrl.startsWith(account.tbeServerUrl)) {
                Logger.info("The user is already logged into JetBrains IDE Services")
                effectiveAccount = account
            } else {
                Logger.warn("Install command failed: The user is logged to another JetBrains IDE Services instance")
                return
            }
        } else {
            // Only the Normal state is replaced, so an already open modal is left untouched.
            uiGlobalState.updateState {
                if (it is UIModalState.Normal) {
                    UIModalState.CandidateEnterpriseConfig(
                        machineConfigUrl,
                        cwmConnectionAfterJoin = true
                    )
                } else {
                    it
                }
            }

            // firstNotNull suspends until an account becomes active; the timeout turns a
            // ten-minute wait into null.
            val newAccount =
                withTimeoutOrNull(10.minutes) {
                    accountManager.getEnterprise().activeAccount.firstNotNull()
                }

            if (newAccount == null) {
                Logger.warn("Install command failed: Failed to join JetBrains IDE Services")
                return
            }

            effectiveAccount = newAccount
        }

        val session = downloadManager.createSession()
        val token = try {
            // The auth request runs with the download session as its coroutine context.
            withContext(session) {
                accountManager
                    .getEnterprise().getAuth(effectiveAccount.id).header
            }
        } catch (e: LoginRequiredException) {
            Logger.warn("Install command failed: Failed to fetch token from JetBrains IDE Services")
            return
        }

        // trimEnd strips every trailing slash, so "server//" becomes "server".
        val url = effectiveAccount.tbeServerUrl.trimEnd('/')
        val sessionId = installCommand.sessionId
        joinService.joinCwme(url, token, sessionId)
    }

    companion object
}
