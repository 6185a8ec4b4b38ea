/*
 * Registers one shared ThemeManagerImpl in Koin, built from two injected dependencies.
 */
package com.jetbrains.toolbox.theme

import org.koin.dsl.module

val themeModule = module {
    single<ThemeManager> { ThemeManagerImpl(get(), get()) }
}
