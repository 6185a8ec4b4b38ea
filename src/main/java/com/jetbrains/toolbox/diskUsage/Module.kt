/*
 * Koin module that binds two singletons: the leftover IDE directory provider and the disk-usage
 * manager, which resolves that provider from this same module. Both resolve the file system and
 * tool manager from the container.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.dsl.module

val diskUsageModule = module {

    // Gets the tool provider's state and the settings manager's settings, not the managers
    // themselves.
    single<LeftoverIDEDirectoryProvider> {
        LeftoverIDEDirectoryProviderImpl(
            get<AvailableToolProvider>().state,
            get<ToolManager>(),
            get<FileSystem>(),
            get<SettingsManager>().settings,
            get<Clock>(),
            get<WellKnownPaths>()
        )
    }

    // Because the provider is a single, the manager and any other consumer get the same provider
    // instance.
    single<DiskUsageManager> {
        // Builds a cache just for this manager, stored under "disk_usage.json" with DiskUsage's
        // serializer and a fresh DiskUsage().
        val diskUsageCacheManager: CacheManager<DiskUsage> = get<CacheManagerFactory>().create("disk_usage.json", DiskUsage.serializer(), DiskUsage())
        DiskUsageManagerImpl(
            get<FileSystem>(),
            get<DownloadManager>(),
            get<LeftoverIDEDirectoryProvider>(),
            get<ToolManager>(),
            diskUsageCacheManager,
            get<CoroutineScope>()
        )
    }

}
