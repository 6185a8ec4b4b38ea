/*
 * Routes decoded install commands to the matching join handler, each in its own coroutine in the
 * supplied scope. handle walks the commands in list order, logs and skips any command that needs a
 * signature check when none was done, and launches the handler for each of the three join kinds.
 * Any other kind is only logged as an error. Launches are not awaited, so handle returns before
 * the handlers finish, and their completion order is not fixed.
 */
package com.jetbrains.toolbox.installCommands

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class InstallCommandHandlers(
    private val joinTbeHandler: JoinTbeCommandHandler,
    private val joinTbeAndCwmSessionHandler: JoinCwmInTbeCommandHandler,
    private val joinPublicCwmCommandHandler: JoinPublicCwmCommandHandler,
    private val coroutineScope: CoroutineScope
) {
    fun handle(installCommands: InstallCommands, signatureChecked: Boolean) {
        for (it in installCommands.commands) {
            // A rejected command does not stop the loop, so later commands are still dispatched.
            if (it.needsSignatureCheck && !signatureChecked) {
                Logger.error("Install command ${it::class.java} requires signature check")
                continue
            }
            when (it) {
                is InstallCommand.JoinTbe -> {
                    Logger.info("Going to join TBE")
                    // The launched coroutine captures this loop's command, so each handler gets
                    // its own command.
                    coroutineScope.launch {
                        joinTbeHandler.handle(it)
                    }
                }

                is InstallCommand.JoinCwmInTbe -> {
                    Logger.info("Going to join TBE and CWM")
                    coroutineScope.launch {
                        joinTbeAndCwmSessionHandler.handle(it)
                    }
                }

                is InstallCommand.JoinPublicCwm -> {
                    Logger.info("Going to join public CWM")
                    coroutineScope.launch {
                        joinPublicCwmCommandHandler.handle(it)
                    }
                }

                else -> Logger.error("Install command support for ${it::class.java} is not yet implemented")
            }
        }
    }
}
