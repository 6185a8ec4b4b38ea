/*
 * Each call resolves an AccountManager from Koin, with the stored qualifier and parameters passed
 * through unchanged, and returns it typed as Any.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.AccountManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AccountManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any {
    override fun invoke(): Any {
        // A component with its own scope resolves from that scope; any other component falls back
        // to the global root scope.
        return if (component is KoinScopeComponent) {
            component.scope.get(AccountManager::class, qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(AccountManager::class, qualifier, parameters)
        }
    }
}
