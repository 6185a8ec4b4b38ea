/*
 * Lists the ssh flags for port, identity file and config file.
 */
package com.jetbrains.toolbox.gateway.ssh

object SupportedSshOptions {
  val options = setOf("-p", "-i", "-F")
}
