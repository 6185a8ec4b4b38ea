/*
 * Gives callers an EnterpriseConfigManager by delegating to Koin each time the object is called as
 * a function.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class EnterpriseConfigManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> EnterpriseConfigManager) {
    override fun invoke(): EnterpriseConfigManager {
        // When the component carries its own scope, definitions registered there are reachable;
        // otherwise only root-scope definitions are searched.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            // The same qualifier and parameters are reused on every call, so repeated invocations
            // request the same definition.
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
