/*
 * Defers the lookup of a FrontendWindowWorker until invoked, using the stored Koin scope,
 * qualifier and optional parameter factory.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/** Lazily resolves the [FrontendWindowWorker] from the given Koin scope. */
class UiModuleFrontendWindowWorkerProvider(
  private val scope: Scope,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
): () -> Any {
  /**
   * Each invoke queries the scope again; the result is typed Any, so callers must cast it.
   */
  override fun invoke(): Any = scope.get(FrontendWindowWorker::class, qualifier, parameters)
}
