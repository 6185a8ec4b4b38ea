/*
 * Resolves a DevEnvironmentManager from Koin, either through a zero-argument function object whose
 * lookup waits until it is invoked or through a plain function that resolves at once. Both forward
 * the qualifier and the parameter factory unchanged. A component that is a KoinScopeComponent is
 * looked up in its own scope. Any other component is looked up in the root scope of its Koin
 * instance.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * The constructor does no lookup, so an instance can be passed wherever a () ->
 * DevEnvironmentManager is expected; each invoke repeats the Koin lookup.
 */
class DevEnvironmentManagerLookup(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<DevEnvironmentManager> {
    override fun invoke(): DevEnvironmentManager = if (thisInject is KoinScopeComponent) {
        thisInject.scope.get<DevEnvironmentManager>(
            qualifier,
            parameters
        )
    } else {
        thisInject.getKoin().scopeRegistry.rootScope.get<DevEnvironmentManager>(
            qualifier, parameters
        )
    }
}

/**
 * Resolves [DevEnvironmentManager] from Koin: a [KoinScopeComponent] resolves it in its own scope, otherwise it is
 * resolved directly in the root Koin scope.
 */
internal fun devEnvironmentManagerLookup(
    koinComponent: KoinComponent,
    qualifier: Qualifier?,
    parameters: ParametersDefinition?,
): DevEnvironmentManager = if (koinComponent is KoinScopeComponent) {
    // Uses the KClass overload of get where the class above uses the reified one; both resolve the
    // same type.
    koinComponent.scope.get(
        DevEnvironmentManager::class,
        qualifier,
        parameters,
    )
} else {
    koinComponent.getKoin().scopeRegistry.rootScope.get(
        DevEnvironmentManager::class,
        qualifier,
        parameters,
    )
}
