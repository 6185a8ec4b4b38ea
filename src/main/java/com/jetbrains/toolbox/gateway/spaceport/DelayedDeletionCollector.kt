/*
 * Keeps an environment's description in step with a pending deletion. Each emitted DevEnv either
 * sets a message with the deletion time or resets the description, and an error description is
 * never reset.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import kotlinx.coroutines.flow.FlowCollector

private class DelayedDeletionCollector(val environment: SpaceportEnvironment) : FlowCollector<DevEnv> {
    override suspend fun emit(env: DevEnv) {
        if (env.delayedDeletion != null) {
            // The deletion time is shown as local hour and minute through toHumanReadableTime, for
            // example 14:30.
            environment.description.value =
                EnvironmentDescription.General(
                    environment.i18n.ptrl(
                        "That environment will be deleted at {{delayedDeletion}}.",
                        "delayedDeletion" to env.delayedDeletion.deleteAt.timestamp.toHumanReadableTime()
                    )
                )
        } else if (environment.description.value !is EnvironmentDescription.Error) {
            // Only a non-error description is reset to an empty general one, so clearing a
            // deletion notice never hides an error.
            environment.description.value = EnvironmentDescription.General(null)
        }
    }
}

internal fun SpaceportEnvironment.devEnvCollector(): FlowCollector<DevEnv> = DelayedDeletionCollector(this)
