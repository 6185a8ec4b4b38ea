/*
 * Handles a join command by converting its machine config URL to a string and passing it to the
 * enterprise invitation manager, which takes over from there.
 */
package com.jetbrains.toolbox.enterprise.installCommand

import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.installCommands.InstallCommand
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler

class JoinTbeCommandHandlerImpl(
    private val enterpriseInvitationManager: EnterpriseInvitationManager,
) : JoinTbeCommandHandler {

    override suspend fun handle(installCommand: InstallCommand.JoinTbe) {
        enterpriseInvitationManager.handleMachineConfigUrl(
            machineConfigUrl = installCommand.machineConfigUrl.toString()
        )
    }
}
