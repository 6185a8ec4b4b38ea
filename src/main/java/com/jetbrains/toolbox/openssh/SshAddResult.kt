/*
 * Outcome of an ssh-add run: success, failure with an error message, or cancellation by the user.
 */
package com.jetbrains.toolbox.openssh

sealed interface SshAddResult {
    data object Success : SshAddResult
    data class Failure(private val exitCode: Int, val errorMessage: String) : SshAddResult
    data object CancelledByUser : SshAddResult
}
