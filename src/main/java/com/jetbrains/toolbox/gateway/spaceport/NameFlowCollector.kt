/*
 * Copies each name taken from the server's environment data into the environment's editable name
 * flow.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.FlowCollector

private class NameFlowCollector(private val environment: SpaceportEnvironment) : FlowCollector<String> {
    override suspend fun emit(envName: String) {
        environment.nameFlow.value = envName
    }
}

internal fun SpaceportEnvironment.devEnvNameCollector(): FlowCollector<String> = NameFlowCollector(this)
