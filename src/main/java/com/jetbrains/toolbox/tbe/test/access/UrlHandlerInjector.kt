/*
 * Produces a UrlHandler from Koin each time it is called, letting code that expects a () ->
 * UrlHandler fetch the handler indirectly.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.integration.UrlHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class UrlHandlerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : (() -> UrlHandler) {
    override fun invoke(): UrlHandler {
        // The runtime type of the component selects between its own scope and the Koin root scope,
        // and the optional parameters travel with the request.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
