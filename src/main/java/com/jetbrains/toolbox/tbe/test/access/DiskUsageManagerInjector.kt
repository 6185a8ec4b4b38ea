/*
 * Wraps a Koin lookup of DiskUsageManager in a function object, so callers obtain the manager by
 * invoking it rather than by holding a Koin reference.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class DiskUsageManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> DiskUsageManager) {
    override fun invoke(): DiskUsageManager {
        // Scoped components resolve within their scope; plain components go to the root scope of
        // the Koin instance they report.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
