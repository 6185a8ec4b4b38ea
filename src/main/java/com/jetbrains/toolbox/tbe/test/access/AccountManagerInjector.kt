/*
 * Resolves an AccountManager from Koin each time it is invoked, implementing the () ->
 * AccountManager function type so it can be passed wherever such a provider is expected.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.AccountManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AccountManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> AccountManager) {
    override fun invoke(): AccountManager {
        // A KoinScopeComponent answers from its own scope; any other component falls back to the
        // root scope of its Koin instance.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
