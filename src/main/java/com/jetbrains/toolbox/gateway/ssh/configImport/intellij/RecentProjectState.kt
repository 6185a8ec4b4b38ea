/*
 * Holds one recent project's path, optional link, product code, IDE and timestamp.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import kotlinx.datetime.Instant

data class RecentProjectState
  (val projectPath: String,
   val projectPathLink: String?, val productCode: String,
   val latestUsedIde: RecentProjectInstalledIde,
   val date: Instant)
