package com.jetbrains.toolbox.installCommands

/**
 * Handler contract for JoinCwmInTbe commands, launched by InstallCommandHandlers in a coroutine.
 */
interface JoinCwmInTbeCommandHandler : InstallCommandHandler<InstallCommand.JoinCwmInTbe>
