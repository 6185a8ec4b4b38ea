package com.jetbrains.toolbox.openssh

/**
 * Contains what is needed to execute an SSH command.
 *
 * @property id The connection ID.
 * @property host The host name.
 * @property userName The user name.
 * @property port The remote port.
 * @property privateKeyPaths A list of paths to private keys.
 * @property sshConfigPath A path to an ssh_config file.
 * @property shouldUseSystemConfiguration If the system SSH configuration should be used.
 * @property shouldUseSystemSshAgent If the system ssh-agent should be used to get keys to connect.
 * @property shouldAskForPassword If the user needs to be asked for a password.
 * @property sshExecutablePath A path to an ssh executable, for example from [com.jetbrains.toolbox.openssh.CommonOpenSshPathsProvider]. Can be null.
 * @property sshAddExecutablePath A path to an ssh-add executable. Can be null.
 * @property askpassExecutablePath The path to the askpass executable.
 * @property environment A map of environment variables.
 */
data class ConnectionInfo(
  val id: String,
  val host: String,
  val userName: String?,
  val port: Int?,
  val privateKeyPaths: List<String>?,
  val sshConfigPath: String?,
  val shouldUseSystemConfiguration: Boolean = true,
  val shouldUseSystemSshAgent: Boolean = true,
  val shouldAskForPassword: Boolean = true,
  val sshExecutablePath: String? = null,
  val sshAddExecutablePath: String? = null,
  val askpassExecutablePath: String,
  val environment: Map<String, String>,
)
