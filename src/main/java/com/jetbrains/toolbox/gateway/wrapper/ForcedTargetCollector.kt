/*
 * Saves each forced deployment target through DeploymentTargetCollector, and collectLatest
 * abandons an unfinished save when a newer target arrives.
 */
package com.jetbrains.toolbox.gateway.wrapper

import kotlinx.coroutines.flow.collectLatest

public class ForcedTargetCollector(
  private val wrapper: JavaPluginApiEnvironmentWrapper,
) {
  public suspend operator fun invoke() {
    wrapper.forcedDeploymentTarget.collectLatest { deploymentTarget ->
      DeploymentTargetCollector(wrapper).invoke(deploymentTarget)
    }
  }
}
