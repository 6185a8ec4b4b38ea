package com.jetbrains.toolbox

interface Notifications {
    /**
     * Tell a user that something interesting occurred (not an error).
     */
    suspend fun showInfoMessage(message: String)
    /**
     * Error counterpart of showInfoMessage; likewise suspending.
     */
    suspend fun showErrorMessage(message: String)
}
