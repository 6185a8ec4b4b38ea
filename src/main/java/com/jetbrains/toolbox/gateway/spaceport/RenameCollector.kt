/*
 * Sends each user-entered name to the server as a rename, skipping names equal to the current
 * server name, and reports failures to the log and the error manager.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.FlowCollector

private class RenameCollector(private val environment: SpaceportEnvironment) : FlowCollector<String> {
    override suspend fun emit(newName: String) {
        // An unchanged name skips the server call.
        if (newName == environment.internalDevEnvFlow.state.value.name) return
        // getOrThrow turns a failed result into an exception, so server and transport failures
        // both reach the catch below.
        try {
            environment.actions.renameDevEnvironment(
                environment.account,
                environment.id,
                newName
            ).getOrThrow()
        } catch (e: Throwable) {
            environment.logger.error(e, "Failed to rename environment")
            // When the exception has no message, or pnotr gives null, the generic retry text is
            // shown instead.
            environment.errorsManager.showError(
                "env-rename-failed",
                environment.i18n.ptrl("Failed to rename environment"),
                e.message?.let { environment.i18n.pnotr(it) ?: environment.i18n.ptrl("Unknown error, try again later") }
                    ?: environment.i18n.ptrl("Unknown error, try again later")
            )
        }
    }
}

internal fun SpaceportEnvironment.nameFlowCollector(): FlowCollector<String> = RenameCollector(this)
