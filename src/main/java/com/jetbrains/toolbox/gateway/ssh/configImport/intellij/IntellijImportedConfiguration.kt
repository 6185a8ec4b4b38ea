/*
 * Groups an IntellijSshConfig with its IntellijSshRecentConnections into one immutable value.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

data class IntellijImportedConfiguration(
  val sshConfig: IntellijSshConfig,
  val sshRecents: IntellijSshRecentConnections,
)
