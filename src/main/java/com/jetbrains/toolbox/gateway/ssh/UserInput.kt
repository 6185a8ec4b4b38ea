/*
 * Asks the user a prompt, suspending until a nullable answer returns.
 */
package com.jetbrains.toolbox.gateway.ssh

interface UserInput {
  suspend fun ask(prompt: String): String?
}
