// Stand-in for Koin's lazyModule {} (koin-core-coroutines, which no registry here serves):
// the declarations are registered in a plain module, loaded with the others.
package org.koin.dsl

import org.koin.core.module.LazyModule

fun lazyModule(moduleDeclaration: ModuleDeclaration): LazyModule = module(moduleDeclaration = moduleDeclaration)
