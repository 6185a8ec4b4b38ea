/*
 * Each invocation fetches a ToolCounterpartManager from Koin with the given qualifier and
 * parameters, and hands it back as Any.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ToolCounterpartManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any {
    override fun invoke(): Any {
        // If the component carries its own Koin scope, that scope is searched; otherwise
        // resolution falls back to the root scope of its Koin instance.
        return if (component is KoinScopeComponent) {
            component.scope.get(ToolCounterpartManager::class, qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(ToolCounterpartManager::class, qualifier, parameters)
        }
    }
}
