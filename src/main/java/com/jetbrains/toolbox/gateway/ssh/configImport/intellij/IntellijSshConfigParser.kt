/*
 * Defines a file-private constant for the sshConfig entry key.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

private const val SSH_CONFIG_ENTRY_KEY = "sshConfig"
