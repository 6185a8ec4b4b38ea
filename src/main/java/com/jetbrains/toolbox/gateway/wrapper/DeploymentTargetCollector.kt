/*
 * Saves a deployment target to plugin settings under an environment-specific key as its ordinal
 * string, so the second enum constant becomes "1".
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget

public class DeploymentTargetCollector(
  private val wrapper: JavaPluginApiEnvironmentWrapper,
) {
  public suspend operator fun invoke(deploymentTarget: DeploymentTarget) {
    wrapper.pluginSettingsStore[wrapper.asEnvSpecific("TBX_DEPLOYMENT_TARGET")] =
      deploymentTarget.ordinal.toString()
  }
}
