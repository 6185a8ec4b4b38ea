/*
 * Resolves a PluginManager from Koin whenever invoked, acting as a provider function built around
 * one component, qualifier and optional parameters.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.gateway.PluginManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PluginManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> PluginManager) {
    override fun invoke(): PluginManager {
        // Checking for KoinScopeComponent first lets scoped definitions take part; otherwise the
        // lookup goes straight to the root scope.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
