/*
 * Holds the IDE product code, build number and install path.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

data class RecentProjectInstalledIde(
  val productCode: String,
  val buildNumber: String,
  val pathToIde: String,
)
