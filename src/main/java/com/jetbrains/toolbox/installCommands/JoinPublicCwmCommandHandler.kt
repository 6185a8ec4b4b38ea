package com.jetbrains.toolbox.installCommands

/**
 * Handler contract for JoinPublicCwm commands, launched by InstallCommandHandlers in a coroutine.
 */
interface JoinPublicCwmCommandHandler : InstallCommandHandler<InstallCommand.JoinPublicCwm>
