package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [EnvironmentViewManagerFactory] from Koin: a [KoinScopeComponent] resolves it in its own scope, otherwise
 * it is resolved directly in the root Koin scope.
 */
internal fun environmentViewManagerFactory(
    koinComponent: KoinComponent,
    qualifier: Qualifier?,
    parameters: ParametersDefinition?,
): EnvironmentViewManagerFactory = if (koinComponent is KoinScopeComponent) {
    // A scope component resolves in its own scope, so definitions registered for that scope can be
    // found.
    koinComponent.scope.get(
        EnvironmentViewManagerFactory::class,
        qualifier,
        parameters,
    )
} else {
    // Otherwise only the root scope is searched; Koin throws if no matching definition exists
    // there.
    koinComponent.getKoin().scopeRegistry.rootScope.get(
        EnvironmentViewManagerFactory::class,
        qualifier,
        parameters,
    )
}
