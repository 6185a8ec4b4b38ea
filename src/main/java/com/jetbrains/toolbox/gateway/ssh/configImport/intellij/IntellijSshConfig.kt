package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

/**
 * Represents an SSH configuration, generally pairing various properties with an ID
 */
data class IntellijSshConfig(
   val id: String,
   val customName: String?,
   val host: String,
   val port: Int,
   val username: String,
   val keyPath: String?,
)
