/*
 * Handle to an open dialog: request suspends for a nullable string answer, and close dismisses it.
 */
package com.jetbrains.toolbox.manager

interface MultipleAnswerDialogHandle {

    suspend fun request(): String?

    suspend fun close()
}
