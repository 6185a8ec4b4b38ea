/*
 * Wraps SpaceportActions so each call reads the account currently held in the StateFlow and passes
 * it in, giving callers account-free methods for templates, dev environments and SSH keys. With no
 * account signed in, each suspend method throws IllegalStateException instead of returning a
 * failed Result.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class CodeCanvasActions(private val currentAccount: StateFlow<SpaceportAccount?>, private val actions: SpaceportActions) {

  /**
   * Reads only the latest flow value, which can change before a later call.
   */
  val authorized: Boolean
    get() = currentAccount.value != null

  /**
   * Reads the flow's value once, so the action keeps using that account even if the flow changes
   * meanwhile; a null account and a null result both end in the same exception.
   */
  private inline fun <T> withAccount(action: (SpaceportAccount) -> T): T {
    val account = currentAccount.value
    if (account != null) {
      val result = action(account)
      if (result != null) return result
    }

    throw IllegalStateException("CodeCanvas plugin is not authorized.")
  }

  suspend fun fetchTemplates(): Result<List<Template>> = withAccount {
    actions.fetchTemplates(it)
  }

  suspend fun fetchDevEnvironments(): Result<List<DevEnv>> = withAccount {
    actions.fetchSpaceportDevEnvironments(it)
  }

  suspend fun getDevEnvironment(devEnvId: String): Result<DevEnvironment> = withAccount {
    actions.getDevEnvironment(it, devEnvId)
  }

  suspend fun stopDevEnvironment(devEnvId: String): Result<DevEnv> = withAccount {
    actions.stopDevEnvironment(it, devEnvId)
  }

  suspend fun deleteDevEnvironment(devEnvId: String): Result<DevEnv> = withAccount {
    actions.deleteDevEnvironment(it, devEnvId)
  }

  suspend fun getSshKeys(devEnvId: String): Result<List<SshKeyData>> = withAccount {
    actions.getSshKeys(it, devEnvId)
  }
}
