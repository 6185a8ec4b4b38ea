/*
 * Wraps the Koin lookup of IntellijDirectoriesPathResolver in a zero-argument function object, so
 * resolution happens only when it is invoked. The component's own scope is used if it is a
 * KoinScopeComponent, otherwise the root scope.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class IntellijDirectoriesPathResolverLookup(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<IntellijDirectoriesPathResolver> {
    /**
     * The return type fixes the reified type argument of get, so no explicit type parameter is
     * needed.
     */
    override fun invoke(): IntellijDirectoriesPathResolver = if (thisInject is KoinScopeComponent) {
        thisInject.scope.get(qualifier, parameters)
    } else {
        thisInject.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
