/*
 * Suspending yes/no prompt to the user about a host fingerprint.
 */
package com.jetbrains.toolbox.gateway.ssh

interface FingerprintUserInput {
  suspend fun ask(message: String, host: String?, fingerprint: String?): Boolean
}
