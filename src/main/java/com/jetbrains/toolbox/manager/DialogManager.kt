package com.jetbrains.toolbox.manager

import kotlin.Pair
import kotlinx.coroutines.flow.StateFlow

interface DialogManager {

    /**
     * Unlike the other yes/no dialogs here, this one returns a non-null Boolean.
     */
    suspend fun showConfirmation(
        title: String,
        message: String,
        confirmButtonTitle: String,
        declineButtonTitle: String
    ): Boolean

    /**
     * The result is nullable, so callers must handle getting no pair.
     */
    suspend fun showNewParameterDialog(host: String): Pair<String, String>?

    suspend fun showSshAddFailureDialog(host: String, errorMessage: String)

    /**
     * user and port may be null, and the nullable Boolean result gives callers three cases.
     */
    suspend fun showSshEnvironmentAdditionDialog(host: String, user: String?, port: Int?): Boolean?

    suspend fun showSshAgentAdditionConfirmationDialog(agentName: String): Boolean?

    suspend fun showSshFingerprintConfirmationDialog(hostname: String, fingerprint: String?, type: String?): Boolean?

    suspend fun showConcurrentConnectionDialog(message: String, details: String): Boolean?

    suspend fun showAuthenticationDialog(
        title: String,
        ctaText: StateFlow<String>,
        placeHolder: StateFlow<String>
    ): MultipleAnswerDialogHandle?

    suspend fun showToolInstallationMayFailDialog(message: String): Boolean?

    suspend fun showShouldQuitServerWithConcurrentConnectionDialog(message: String, quitTitle: String): Boolean?
}
