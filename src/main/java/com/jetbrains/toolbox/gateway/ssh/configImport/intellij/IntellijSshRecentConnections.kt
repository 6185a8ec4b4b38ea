/*
 * Holds one recent-connection entry: its config id and parsed projects.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

data class IntellijSshRecentConnections(val configId: String,
                                                 val projects: List<RecentProjectState>)
