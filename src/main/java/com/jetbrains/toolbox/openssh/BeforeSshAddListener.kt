package com.jetbrains.toolbox.openssh

/**
 * Listener that will be called before the `ssh-add` command is executed.
 */
interface BeforeSshAddListener {
  /**
   * Called before the `ssh-add` command is executed.
   * @param sshAddContext The [SshAddContext] of the `ssh-add` command execution.
   */
  suspend fun beforeSshAdd(sshAddContext: SshAddContext)
}
