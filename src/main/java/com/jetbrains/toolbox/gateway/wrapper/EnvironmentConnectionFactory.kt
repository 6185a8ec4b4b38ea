/*
 * Abstracts how an environment connection is built, so callers depend on this interface rather
 * than on a concrete connection class.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.states.AgentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

interface EnvironmentConnectionFactory {
    /**
     * Takes the environment, its features, the contents view and two mutable state flows the
     * connection may update, plus a deployment target, a redeploy flag and the coroutine scope the
     * connection belongs to.
     */
    fun create(
        devEnvironment: DevEnvironment,
        devEnvironmentFeatures: List<DevEnvironmentFeature>,
        contentsView: EnvironmentContentsView,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        deployTarget: DeploymentTarget,
        redeploy: Boolean,
        environmentScope: CoroutineScope
    ): EnvironmentConnection
}
