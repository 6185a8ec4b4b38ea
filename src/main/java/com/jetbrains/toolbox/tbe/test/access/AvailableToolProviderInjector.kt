/*
 * Provides an AvailableToolProvider on demand by asking Koin, and nothing is cached between calls.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves from the component's own scope when it has one, otherwise from the root scope.
class AvailableToolProviderInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> AvailableToolProvider) {
    /**
     * The qualifier may be null, which selects the unqualified definition, and the optional
     * parameters function supplies the arguments Koin passes to that definition when it builds the
     * instance.
     */
    override fun invoke(): AvailableToolProvider {
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
