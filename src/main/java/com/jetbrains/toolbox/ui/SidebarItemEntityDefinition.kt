package com.jetbrains.toolbox.ui

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Koin definition that always returns the given entity type. */
class SidebarItemEntityDefinition(
  private val impl: EntityType<*>
): (Scope, ParametersHolder) -> EntityType<*> {
  /**
   * Scope and parameters are ignored; every resolution returns the same instance given at
   * construction.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): EntityType<*> = impl
}
