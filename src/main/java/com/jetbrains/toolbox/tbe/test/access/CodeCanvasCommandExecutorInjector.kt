/*
 * Fetches a CodeCanvasCommandExecutor from Koin whenever it is invoked, using the qualifier and
 * parameters fixed at construction.
 */
package com.jetbrains.toolbox.tbe.test.access

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class CodeCanvasCommandExecutorInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> CodeCanvasCommandExecutor) {
    override fun invoke(): CodeCanvasCommandExecutor {
        // The type check picks the lookup scope: a scoped component uses its own scope, and
        // everything else uses the global root scope.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
