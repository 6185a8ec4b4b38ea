/*
 * Wraps the Koin lookup of ToolManager in a zero-argument function object, deferring resolution
 * until invoke. The component's own scope is used if it is a KoinScopeComponent, otherwise the
 * root scope.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.manager.tool.ToolManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ToolManagerLookup(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<ToolManager> {
    override fun invoke(): ToolManager = if (thisInject is KoinScopeComponent) {
        thisInject.scope.get(qualifier, parameters)
    } else {
        // Plain KoinComponents have no scope of their own, so the lookup falls back to the root
        // scope.
        thisInject.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
