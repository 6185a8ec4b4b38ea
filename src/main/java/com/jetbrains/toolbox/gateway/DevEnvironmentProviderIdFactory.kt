/*
 * Supplies a Koin definition function that ignores its scope and parameters and returns a
 * DevEnvironmentProviderId built from the locator's plugin id.
 */
package com.jetbrains.toolbox.gateway

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class DevEnvironmentProviderIdFactory(private val locator: PluginServiceLocator) : (Scope, ParametersHolder) -> DevEnvironmentProviderId {

  override fun invoke(scope: Scope, parameters: ParametersHolder): DevEnvironmentProviderId {
    return DevEnvironmentProviderId(locator.pluginId)
  }
}
