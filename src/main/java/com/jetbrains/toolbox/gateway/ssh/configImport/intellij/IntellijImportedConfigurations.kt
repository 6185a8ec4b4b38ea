package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * Represents a set of SSH configurations and the recent connections for these configurations from one tool
 */
data class IntellijImportedConfigurations(
   val toolType: ApplicationType,
   val toolName: String,
   val configurations: List<IntellijImportedConfiguration>
)
