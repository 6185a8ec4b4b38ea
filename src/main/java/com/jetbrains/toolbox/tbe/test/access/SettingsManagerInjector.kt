/*
 * Exposes SettingsManager lookup as a plain function object: each invocation asks Koin for the
 * instance matching the stored qualifier and parameters.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.settings.SettingsManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class SettingsManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> SettingsManager) {
    override fun invoke(): SettingsManager {
        // A scoped component resolves from its own scope, and an unscoped one resolves from the
        // root scope of the Koin instance it reports.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
