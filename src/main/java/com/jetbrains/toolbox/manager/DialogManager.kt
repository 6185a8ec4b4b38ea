/*
 * Declares suspending dialogs that return the user's answer to the caller. Most of them return
 * nullable results, so callers have to handle null as well as true or false.
 */
package com.jetbrains.toolbox.manager

import kotlin.Pair
import kotlinx.coroutines.flow.StateFlow

interface DialogManager {

    /**
     * Returns a non-null Boolean, so every call yields true or false, unlike the nullable dialogs
     * below.
     */
    suspend fun showConfirmation(
        title: String,
        message: String,
        confirmButtonTitle: String,
        declineButtonTitle: String
    ): Boolean

    /**
     * Returns a pair of strings or null, so callers must check for null before using either value.
     */
    suspend fun showNewParameterDialog(title: String): Pair<String, String>?

    suspend fun showSshAddFailureDialog(keyPath: String, reason: String)

    /**
     * user and port are nullable, so a caller may pass null for either one.
     */
    suspend fun showSshEnvironmentAdditionDialog(host: String, user: String?, port: Int?): Boolean?

    suspend fun showSshAgentAdditionConfirmationDialog(keyPath: String): Boolean?

    suspend fun showSshFingerprintConfirmationDialog(prompt: String, fingerprint: String?, host: String?): Boolean?

    suspend fun showConcurrentConnectionDialog(address: String, hostIdentity: String): Boolean?

    suspend fun showAuthenticationDialog(
        devEnvironmentId: String,
        body: StateFlow<String>,
        error: StateFlow<String>
    ): MultipleAnswerDialogHandle?

    suspend fun showToolInstallationMayFailDialog(reason: String): Boolean?

    suspend fun showShouldQuitServerWithConcurrentConnectionDialog(address: String, hostIdentity: String): Boolean?
}
