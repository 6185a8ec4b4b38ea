/*
 * Defines a Koin module with one SharedStateProvider, built from a tool manager, available-tool
 * provider, settings, file system and coroutine scope taken from the same container.
 */
package com.jetbrains.toolbox.state

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.dsl.module

val sharedStateModule = module {
    // With single, every injection gets the same provider; its state file is state.json under
    // toolboxDataLocation.
    single {
        SharedStateProvider(
            get<ToolManager>(),
            get<AvailableToolProvider>(),
            get<SettingsManager>(),
            get<FileSystem>(),
            get<CoroutineScope>(),
            get<WellKnownPaths>().toolboxDataLocation.resolve("state.json")
        )
    }
}
