/*
 * Turns a failed RPC handshake into an environment error with a plain message, a localized message
 * and, where possible, a recovery action. HandshakeFailed picks both texts from the kind of
 * HandshakeResult.Failed it wraps. It also looks for a deployable feature that can back a Force
 * reconnect action. All three values are computed once, at construction.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.rpc.model.HandshakeResult

sealed class RpcError : EnvironmentError() {
    class HandshakeFailed(
        private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
        val failedHandshake: HandshakeResult.Failed,
    ) : RpcError() {
        /**
         * Exhaustive over the Failed subtypes with no else, so a new subtype fails to compile
         * until it gets a branch here and in localized.
         */
        override val message = when (failedHandshake) {
            is HandshakeResult.Error -> "Fatal error during handshake: ${failedHandshake.errorMessage}"
            is HandshakeResult.ClientFailure -> "Handshake failed: Toolbox Agent doesn't meet the requirements"
            is HandshakeResult.ServerFailure ->"Handshake failed: local Toolbox App doesn't meet the requirements"
            is HandshakeResult.UpdateNeeded -> "Handshake failed: update local Toolbox App to at least ${failedHandshake.minimalVersion.number}"
            is HandshakeResult.ServerWillUpdate -> "Handshake failed: Toolbox Agent doesn't meet the requirements but will self-update"
        }

        /**
         * Placeholders in double braces are filled from the named pairs; the version number is
         * turned into a string first.
         */
        override val localized: LocalizableString = when (failedHandshake) {
            is HandshakeResult.Error -> trl("Fatal error during handshake: {{errorMessage}}", "errorMessage" to failedHandshake.errorMessage)
            is HandshakeResult.ClientFailure -> trl("Handshake failed: Toolbox Agent doesn't meet requirements")
            is HandshakeResult.ServerFailure -> trl("Handshake failed: local Toolbox App doesn't meet requirements")
            // An equality branch, which keeps this when exhaustive only because the case is an
            // object.
            HandshakeResult.ServerWillUpdate -> trl("Handshake failed: Toolbox Agent doesn't meet the requirements but will self-update")
            is HandshakeResult.UpdateNeeded -> trl("Handshake failed: update local Toolbox App to at least {{version}}", "version" to failedHandshake.minimalVersion.number.toString())
        }

        // add the force deploy button only if it makes sense that it will help
        override val description: List<DescriptionTree>? = getForceDeployFix()

        /**
         * Uses the first Deployable feature, so with [other, d1, d2] the action targets d1; with
         * none, the result is null and no fix is shown.
         */
        private fun getForceDeployFix(): List<DescriptionTree>? {
            return devEnvironmentFeatures
                .filterIsInstance<DevEnvironmentFeature.Deployable>()
                .firstOrNull()
                ?.let { deployable ->  // only if the agent was deployable
                    listOf(
                        DescriptionTree.Text(
                            trl(
                                "Problem might be resolved by reconnecting forcefully which will redeploy the agent and kill all running agents on remote side"
                            )
                        ),
                        DescriptionTree.Action(
                            trl("Force reconnect")
                        ) {
                            // Runs only when the user triggers the action, on the deployable
                            // captured when the error was built.
                            deployable.redeploy(true)
                            true
                        }
                    )
                }
        }
    }
}
