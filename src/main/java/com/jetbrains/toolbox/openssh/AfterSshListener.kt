package com.jetbrains.toolbox.openssh

/**
 * A callback interface that is invoked after the SSH process has completed.
 */
interface AfterSshListener {

  /**
   * Called after the SSH process has completed.
   *
   * @param sshContext The context of the SSH process that has just completed.
   */
  suspend fun afterSsh(sshContext: SshContext)
}
