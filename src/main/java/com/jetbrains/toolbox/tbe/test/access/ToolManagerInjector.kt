/*
 * Hands out a ToolManager by querying Koin on every invocation with the qualifier and parameter
 * source captured at construction.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.manager.tool.ToolManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ToolManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> ToolManager) {
    override fun invoke(): ToolManager {
        // Scoped components look up the manager in their own scope; unscoped ones use the root
        // scope registered with their Koin instance.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
