/*
 * Supplies a LicenseAgreementManager through Koin on each invocation, so every call repeats the
 * lookup with the stored qualifier and parameters.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.LicenseAgreementManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class LicenseAgreementManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> LicenseAgreementManager) {
    override fun invoke(): LicenseAgreementManager {
        // For a KoinScopeComponent the lookup stays inside its scope; any other KoinComponent is
        // served from the root scope of its Koin instance.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
