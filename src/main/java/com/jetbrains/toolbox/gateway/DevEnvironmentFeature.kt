/*
 * A sealed set of optional capabilities an environment may expose. Connecting takes a timeout that
 * defaults to sixty seconds and reports success as a Boolean. Redeploying takes a force flag and
 * exposes a nullable, mutable deploy target. Plugin-provided actions are published as a state
 * flow.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.ui.actions.ActionDescription

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

sealed interface DevEnvironmentFeature {

  /**
   * Allows to connect to an environment.
   */
  interface Connectable : DevEnvironmentFeature {
    suspend fun connect(timeout: Duration = 60.seconds): Boolean
  }

  /**
   * Allows manipulating the deployment for an environment.
   */
  interface Deployable : DevEnvironmentFeature {
    val currentDeployTarget: MutableStateFlow<DeploymentTarget>?
    fun redeploy(force: Boolean)
  }

  interface WithPluginProvidedActions : DevEnvironmentFeature {
    val actions: StateFlow<List<ActionDescription>>
  }
}
