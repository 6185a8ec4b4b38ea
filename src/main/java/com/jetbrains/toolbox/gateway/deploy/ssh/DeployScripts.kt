/*
 * Loads scripts bundled on the classpath and prepares them for SSH deployment: bootstrap scripts
 * reduced to one command line, deploy scripts kept whole. Every property getter rereads its
 * resource through getResourceAsString on each access.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.gateway.deploy.asOneliner
import com.jetbrains.toolbox.gateway.deploy.removeCommentsAndShellLine

object DeployScripts {
  private const val SSH_DEPLOY_SHELL_SCRIPT_FILENAME = "ssh-deploy-script.sh"
  private const val SSH_DEPLOY_POWERSHELL_SCRIPT_FILENAME = "ssh-deploy-script.ps1"
  private const val SSH_DEPLOY_BOOTSTRAP_SHELL_SCRIPT_FILENAME = "ssh-deploy-bootstrap.sh"
  private const val SSH_DEPLOY_BOOTSTRAP_POWERSHELL_SCRIPT_FILENAME = "ssh-deploy-bootstrap.ps1"

  val powershellBootstrapScriptOneliner: String
    get() {
      val resourceName = SSH_DEPLOY_BOOTSTRAP_POWERSHELL_SCRIPT_FILENAME
      // Lines are trimmed, and blank lines or lines starting with '#' are dropped; unless exactly
      // one line remains, the check throws IllegalStateException.
      val lines = getResourceAsString(resourceName)
        .lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith('#') }

      check(lines.size == 1) { "Expecting one and only line from bootstrap '$resourceName', but got:\n${lines.joinToString("\n")}" }

      return lines.single()
    }

  val posixBootstrapScriptOneliner: String
    get() = getResourceAsString(SSH_DEPLOY_BOOTSTRAP_SHELL_SCRIPT_FILENAME).asOneliner()

  // Normalizes line endings to CRLF
  val deployPowershellScriptContent: String
    get() = getResourceAsString(SSH_DEPLOY_POWERSHELL_SCRIPT_FILENAME)
      .replace("\r", "")
      .replace("\n", "\r\n")

  /**
   * removeCommentsAndShellLine filters the lines, which are then rejoined with LF endings.
   */
  val deployShellScriptContent: String
    get() = getResourceAsString(SSH_DEPLOY_SHELL_SCRIPT_FILENAME)
      .lines()
      .removeCommentsAndShellLine()
      .joinToString("\n")

  private fun getResourceAsString(resourceName: String): String {
    // A missing resource fails with NullPointerException from !!; use closes the stream and the
    // bytes decode as UTF-8.
    val resourceAsStream = this::class.java.classLoader.getResourceAsStream(resourceName)!!
    return resourceAsStream.use { it.readAllBytes() }.decodeToString()
  }
}
