/*
 * Registers Koin singletons for tool channel state handling, tool management and cleanup, restart
 * inhibition and install command handling. Some definitions are bound under extra interfaces, so
 * that getAll can collect them. The state workers registered first feed UninstallStateWorker and
 * ChannelStateWorkers, and ToolManagerImpl then receives that aggregate. Settings and
 * available-tool data are passed as state holders, so consumers read current values rather than a
 * copy taken at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Every definition here is a single, so Koin builds each one once, on first request, and reuses it
 * after that.
 */
val lazyCoreModule = module {

    // tool channel
    single {
        // This worker is also bound as ToolUninstallHandler, so the getAll below hands this same
        // instance to UninstallStateWorker. It is also bound as ChannelStateWorker, so
        // ChannelStateWorkers includes it.
        UpdateFailedStateWorker(get<SettingsManager>().settings, get<Clock>())
    }.binds(
        arrayOf(
            ChannelStateWorker::class,
            ToolUninstallHandler::class
        )
    )

    single {
        // getAll returns every definition bound to ToolUninstallHandler across the loaded modules.
        // In this module, that is only the UpdateFailedStateWorker instance.
        UninstallStateWorker(getAll<ToolUninstallHandler>(), get<ToolUninstaller>())
    }.binds(
        arrayOf(
            ChannelStateWorker::class
        )
    )

    single {
        ConfigurationPendingStateWorker()
    }.binds(
        arrayOf(
            ChannelStateWorker::class
        )
    )

    single {
        // Collects every ChannelStateWorker binding at the moment it is resolved, including the
        // three workers registered above.
        ChannelStateWorkers(getAll<ChannelStateWorker>())
    }
    single<SystemInfoProvider> {
        SystemInfoProviderImpl()
    }
    // Patch permission is passed as a state derived from settings, so a change to
    // advanced.allowPatches reaches the calculator without rebuilding it.
    single {
        ChangeOptionsCalculator(
            get<AvailableToolProvider>().state,
            get<EnvironmentDescriptorProvider>(),
            get<SettingsManager>().settings.mapState { settings: SelfSettings -> settings.advanced.allowPatches },
            get<Clock>(),
            get<FileSystem>(),
            get<BuildMapper>()
        )
    }
    // The final boolean is true only for a non-SNAPSHOT build whose install command is null or
    // empty. For example, a release build started with an install command gets false, and a
    // SNAPSHOT build always gets false.
    single<ToolManager> {
        ToolManagerImpl(
            get<SettingsManager>(),
            get<ToolUninstaller>(),
            get<LocalToolPathManager>(),
            get<LocalToolProvider>(),
            get<AvailableToolProvider>().state,
            get<FileSystem>(),
            get<ChannelFileHelper>(),
            get<PreinstalledChannelFileHelper>(),
            get<ToolInstanceHelper>(),
            get<ChannelStateWorkers>(),
            get<OSIntegrationManager>(),
            get<ApplicationsRefresher>(),
            get<CoroutineScope>(),
            get<EnvironmentDescriptorProvider>(),
            get<RecoveryManager>(),
            // only for release builds that were not started with an install command
            !Build.isSNAPSHOT && get<CommandLine>().installCommand.isNullOrEmpty()
        )
    }
    single<AppRestartInhibitor> {
        AppRestartInhibitorImpl()
    }

    // tool lifecycle management
    single<ToolManagerProvider> {
        // The getter asks Koin for ToolManager on each access rather than at construction, so
        // creating this provider does not build ToolManagerImpl. Because ToolManager is a single,
        // every access returns the same instance.
        object : ToolManagerProvider {
            override val toolManager: ToolManager
                get() = this@single.get<ToolManager>()
        }
    }
    // Uses the same injected FileSystem and Clock singles as the channel workers and
    // ToolManagerImpl.
    single<ToolCleanupManager> {
        ToolCleanupManagerImpl(get<FileSystem>(), get<Clock>())
    }

    single {
        ToolboxVersionUpdateDialogManager()
    }

    // install command
    single {
        InstallCommandFactory()
    }
    // The three join handlers are resolved from definitions registered outside this module and are
    // given the shared CoroutineScope along with them.
    single {
        InstallCommandHandlers(
            get<JoinTbeCommandHandler>(),
            get<JoinCwmInTbeCommandHandler>(),
            get<JoinPublicCwmCommandHandler>(),
            get<CoroutineScope>()
        )
    }

}
