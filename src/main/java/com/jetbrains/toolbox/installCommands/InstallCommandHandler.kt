package com.jetbrains.toolbox.installCommands

/**
 * Handles an install command.
 */
interface InstallCommandHandler<T : InstallCommand> {
    /**
     * This is a suspending function, so callers must run it inside a coroutine.
     */
    suspend fun handle(command: T)
}
