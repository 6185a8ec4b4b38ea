/*
 * Wraps the Koin lookup of ToolCounterpartManager in a zero-argument function object that resolves
 * on each invoke. A KoinScopeComponent uses its own scope, and any other component uses the root
 * scope.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ToolCounterpartManagerLookup(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<ToolCounterpartManager> {
    /**
     * The qualifier and parameter factory captured at construction are reused unchanged on every
     * invoke.
     */
    override fun invoke(): ToolCounterpartManager = if (thisInject is KoinScopeComponent) {
        thisInject.scope.get(qualifier, parameters)
    } else {
        thisInject.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
