/*
 * Supplies a Function0 that looks up UIGlobalState through Koin on each call, passing the same
 * qualifier and parameters factory to whichever scope it picks.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.UIGlobalState
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [UIGlobalState] from the component's own scope, or from the root scope otherwise.
 */
class UIGlobalStateProvider(
  private val koinComponent: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?
) : Function0<Any> {

  override fun invoke(): Any {
    // A scoped component looks up the value in its own scope.
    return if (koinComponent is KoinScopeComponent) {
      koinComponent.scope.get(UIGlobalState::class, qualifier, parameters)
    } else {
      // Other components have no scope of their own, so the lookup goes to the Koin root scope.
      koinComponent.getKoin().scopeRegistry.rootScope.get(UIGlobalState::class, qualifier, parameters)
    }
  }
}
