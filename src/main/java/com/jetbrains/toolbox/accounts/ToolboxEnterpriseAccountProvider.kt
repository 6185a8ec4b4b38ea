package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

/**
 * Extends the account provider for enterprise accounts with login initiation from a machine
 * config, which returns a string, plus an observable active account and a Deferred for account
 * loading.
 */
interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount> {
  fun initiateLogin(config: TbeMachineConfig, selectedAction: AuthLandingAction? = null): String
  val activeAccount: StateFlow<ToolboxEnterpriseAccount?>
  val accountLoaded: Deferred<Unit>
}
