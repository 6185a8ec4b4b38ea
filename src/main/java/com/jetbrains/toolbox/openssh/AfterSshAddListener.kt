package com.jetbrains.toolbox.openssh

/**
 * A listener for the `ssh-add` command execution.
 */
interface AfterSshAddListener {

  /**
   * Called after the `ssh-add` command has been executed.
   * @param context The context of the `ssh-add` command execution.
   * @param result The result of the `ssh-add` command execution.
   */
  suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult)
}
