/*
 * Handles a public join command by passing its session URL straight to the join service, returning
 * nothing.
 */
package com.jetbrains.toolbox.enterprise.installCommand

import com.jetbrains.toolbox.installCommands.InstallCommand
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService

class JoinPublicCwmCommandHandlerImpl(
    private val joinService: CodeWithMeJoinService
) : JoinPublicCwmCommandHandler {

    override suspend fun handle(installCommand: InstallCommand.JoinPublicCwm) {
        joinService.join(installCommand.sessionURL)
    }
}
