// Stand-in for Koin's LazyModule (koin-core-coroutines, which no registry here serves):
// a lazy module is loaded as a plain module.
package org.koin.core.module

typealias LazyModule = Module
