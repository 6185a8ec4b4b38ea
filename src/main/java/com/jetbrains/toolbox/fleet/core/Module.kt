/*
 * Registers Fleet core singletons with Koin: one FleetStatusManagerImpl exposed as both
 * FleetStatusManager and ToolStatusProvider, plus the path resolver object.
 */
package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.fleet.FleetDirectoriesPathResolver
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.tools.ToolStatusProvider
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val fleetCoreModule = module {
    // Because of binds, a lookup of either interface returns this same instance.
    single<FleetStatusManagerImpl> {
        FleetStatusManagerImpl(get(), get(), get(), get())
    } binds arrayOf(FleetStatusManager::class, ToolStatusProvider::class)

    single { FleetDirectoriesPathResolverImpl } bind FleetDirectoriesPathResolver::class
}
