package com.jetbrains.toolbox.openssh

/**
 * A listener interface that is invoked before SSH command execution.
 */
interface BeforeSshListener {

  /**
   * Called before the SSH command is executed.
   * @param sshContext The [SshContext] of the SSH command.
   */
  suspend fun beforeSsh(sshContext: SshContext)
}
