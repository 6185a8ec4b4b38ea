/*
 * Koin module whose single call passes KitchenSinkTodoEntity's type to rhizomeEntity.
 */
package com.jetbrains.toolbox.rhizome

import org.koin.dsl.module

internal val rhizomeModule = module {
  rhizomeEntity(KitchenSinkTodoEntity)
}
