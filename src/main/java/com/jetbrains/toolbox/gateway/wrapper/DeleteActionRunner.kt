/*
 * Deletes an environment through the onDelete callback, asking the user first unless the remote
 * environment supports skipping confirmation.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility

public class DeleteActionRunner(
  private val wrapper: JavaPluginApiEnvironmentWrapper,
  private val onDelete: () -> Unit,
) {
  public suspend operator fun invoke() {
    val hasSkipCheck = RemoteEnvironmentAbility.SKIP_DELETE_CONFIRMATION in
      wrapper.remoteEnvironment.supportedFeatures
    if (!hasSkipCheck) {
      val wantsToDelete = wrapper.confirmDeletion()
      // A declined confirmation returns without calling onDelete.
      if (!wantsToDelete) return
    }
    onDelete()
  }
}
