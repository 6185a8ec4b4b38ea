package com.jetbrains.toolbox

interface ExitTrigger {

    fun triggerExit(reason: String)

    /**
     * Unregistering needs the same callback instance that was registered here.
     */
    fun beforeExit(callback: suspend () -> Unit)

    fun unregisterBeforeExitCallback(callback: suspend () -> Unit)

    /**
     * Requests the application to exit; never returns normally.
     */
    suspend fun exit(reason: String): Nothing
}
