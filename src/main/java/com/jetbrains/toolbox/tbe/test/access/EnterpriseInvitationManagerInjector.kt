/*
 * Turns a Koin lookup for EnterpriseInvitationManager into a callable provider bound to one
 * component, qualifier and optional parameter source.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class EnterpriseInvitationManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> EnterpriseInvitationManager) {
    override fun invoke(): EnterpriseInvitationManager {
        // Scope choice depends on the runtime type of the component: scoped components use their
        // scope, others use the root scope.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            // A null parameters function means the definition is requested without injected
            // arguments.
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
