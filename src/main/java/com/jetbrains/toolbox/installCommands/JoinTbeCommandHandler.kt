package com.jetbrains.toolbox.installCommands

/**
 * Handler contract for JoinTbe commands, launched by InstallCommandHandlers in a coroutine.
 */
interface JoinTbeCommandHandler : InstallCommandHandler<InstallCommand.JoinTbe>
