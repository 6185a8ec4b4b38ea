/*
 * Koin definition function that ignores scope and parameters and wraps the locator's plugin id in
 * a PluginId.
 */
package com.jetbrains.toolbox.gateway

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class PluginIdFactory(private val locator: PluginServiceLocator) : (Scope, ParametersHolder) -> PluginId {

  override fun invoke(scope: Scope, parameters: ParametersHolder): PluginId {
    return PluginId(locator.pluginId)
  }
}
