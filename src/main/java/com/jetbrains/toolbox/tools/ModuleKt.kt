/*
 * Declares a lazily loaded Koin module that builds tool-management services from dependencies
 * registered elsewhere in the container. Every binding is a `single`, so Koin creates one instance
 * on first request and reuses it afterwards. Nothing here is built until the lazy module is loaded
 * and a dependent is resolved. Some bindings pass a property of another service rather than the
 * service itself, and that property is read only once, when the singleton is created.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

// Koin bindings for the tool-related services: backup and icon helpers,
// log collectors, install step configurators, the local tool state
// manager and the VS Code paths.
val lazyToolsModule = lazyModule {
    // Receives the settings value, not the `SettingsManager`, so it depends only on what
    // `settings` returns at creation time.
    single {
        BackupDirectoryCleaner(
            get<FileSystem>(),
            get<Clock>(),
            get<SettingsManager>().settings
        )
    }

    single {
        ToolIconRefresher(
            get<ImageManager>(),
            get<FileSystem>(),
            get<AvailableToolProvider>().state
        )
    }

    // Collectors that are not registered are skipped.
    single<ToolLogCollector> {
        // `listOfNotNull` keeps the fleet, IntelliJ, jbclient order; if no collector is
        // registered, the implementation gets an empty list.
        ToolLogCollectorImpl(
            listOfNotNull(
                getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")),
                getOrNull<ToolSpecificLogCollector>(named("intelliJLogCollector")),
                getOrNull<ToolSpecificLogCollector>(named("jbclientLogCollector"))
            )
        )
    }

    // `getAll` gathers every registered `InstallStepAdjuster`, or an empty list if there are none.
    // Only this configurator also receives the `ToolCleanupManager`.
    single {
        PostInstallConfigurator(
            getAll<InstallStepAdjuster>(),
            get<ProcessLauncher>(),
            get<ToolCleanupManager>(),
            get<FileSystem>(),
            get<FileUtils>(),
            get<IntellijDirectoriesPathResolver>()
        )
    }

    // Takes the same dependencies as the post-install binding, minus the cleanup manager.
    single {
        PostUpdateConfigurator(
            getAll<InstallStepAdjuster>(),
            get<ProcessLauncher>(),
            get<FileSystem>(),
            get<FileUtils>(),
            get<IntellijDirectoriesPathResolver>()
        )
    }

    single {
        PreUninstallHandler(
            getAll<InstallStepAdjuster>(),
            get<ProcessLauncher>(),
            get<FileSystem>(),
            get<FileUtils>(),
            get<IntellijDirectoriesPathResolver>()
        )
    }

    // Each plain `get` here must resolve, otherwise Koin throws when this manager is first
    // requested.
    single {
        LocalToolStateManager(
            get<AvailableToolProvider>().state,
            get<ToolManager>(),
            get<SettingsManager>(),
            get<StorageManager>(),
            get<DownloadManager>(),
            get<LicenseInfoProvider>(),
            get<EnvironmentDescriptorProvider>(),
            get<StorageUtils>(),
            get<Clock>()
        )
    }

    // Bound to the interface type, so consumers request `VSCodePaths` rather than the
    // implementation.
    single<VSCodePaths> {
        VSCodePathsImpl()
    }
}
