/*
 * Builds the Koin dependency graph of the core: for each interface it chooses the implementation,
 * per operating system where that matters. Definitions in lazyCoreModule are singles, created on
 * first request. Those in eagerCoreModule use createdAtStart, so they are built when the container
 * starts, and their constructors pull much of the lazy graph with them (ToolManager,
 * ApplicationsRefresher, SettingsManager). ChannelStateWorkers and the ToolManager built on it
 * receive channel workers only through getAll, so a worker counts only if it is bound as
 * ChannelStateWorker. coreModule merges both with the file watcher and OS integration modules.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.integration.LocalDesktopManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.integration.UrlHandlerImpl
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.io.fileWatcherModule
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.CertificateTrustRequest
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.CheckingForUpdatesStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PreinstallingStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.ImageManagerImpl
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.space.SpaceServiceGenerator
import com.jetbrains.toolbox.window.WindowManagerImpl
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import kotlinx.coroutines.GlobalScope
import kotlinx.datetime.Clock
import kotlinx.datetime.asTimeSource
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.lazyModule
import org.koin.dsl.module

// One core module: the bindings of Module.kt, Module.3.kt, Module.5.kt, Module.6.kt and ModuleKt.kt. The factory
// helpers of CoreModuleFactories.kt and StateWorkerFactories.kt are registered here; every channel state worker is also bound
// as ChannelStateWorker, so that ChannelStateWorkers gets them all.

// Picks the platform-specific OS integration for the running system.
val osIntegrationManagerModule: Module = module {
    // Registered under its concrete type and bound to OSIntegrationManager, so both lookups return
    // one instance. The Linux notifications below rely on the concrete type.
    single<OSIntegrationManagerImpl> {
        // The "log" path is resolved once and passed to whichever platform class is built.
        val logFile = get<Path>(named("log"))
        // The when is the value of the definition, so it must cover every OS.Type; a new type will
        // not compile without a branch here.
        when (OS.type) {
            OS.Type.Windows -> OSIntegrationManagerWindows(get(), get(), get(), logFile, get())
            // Only Linux takes the helpers qualified "updateIconCache" and
            // "updateMimeTypesCacheDb", besides two more positional dependencies.
            OS.Type.Linux -> OSIntegrationManagerLinux(get(), get(), get(), logFile, get(), get(), get(named("updateIconCache")), get(named("updateMimeTypesCacheDb")))
            OS.Type.Mac -> OSIntegrationManagerMac(get(), get(), get(), logFile, get(), get())
        }
    } bind OSIntegrationManager::class
}

internal val lazyCoreModule = lazyModule {
    // Chooses by the injected OS.Type, whereas the integration manager above switches on OS.type
    // directly.
    single<Notifications> {
        when (get<OS.Type>()) {
            OS.Type.Windows -> NotificationsWindows(get<UIGlobalState>(), get<WindowManager>())
            OS.Type.Mac -> NotificationsMac(get<UIGlobalState>(), get<WindowManager>())
            // The cast succeeds only when the integration module built OSIntegrationManagerLinux,
            // that is when OS.type and the injected OS.Type agree; otherwise resolving
            // Notifications throws ClassCastException.
            OS.Type.Linux -> NotificationsLinux(
                    get<UIGlobalState>(),
                    (get<OSIntegrationManagerImpl>() as OSIntegrationManagerLinux),
                get<WindowManager>()
            )
        }
    }

    // WellKnownPaths (StandardPaths in the main process) comes from the bootstrap module.
    single<IntellijPreferenceManager> { IntellijPreferenceManager(get<CoroutineScope>()) }

    // Collected by JetBrainsAnalytics through getAll<FusAssistantProvider>, together with any
    // other provider bound to that type.
    single<FusAssistantProvider> { FusAssistantProviderImpl(deviceId(), get()) }

    single<JetBrainsAnalytics> {
        // Both event files share this directory: for a data location D they are
        // D/statistics/events.log and D/statistics/sent-events.log.
        val analyticsDir = get<WellKnownPaths>().toolboxDataLocation / "statistics"
        JetBrainsAnalyticsImpl(
            deviceId(),
            analyticsDir / "events.log",
            analyticsDir / "sent-events.log",
            get(),
            get(),
            get(),
            get(),
            null,
            intelliJSplitModeHelper = get(),
            keychain = get(),
            fileSystem = get(),
            os = get(),
            fusAssistantProviders = getAll(),
            coroutineScope = get()
        )
    }

    // inject() passes a Lazy, so that dependency is resolved when the manager first uses it, not
    // while this single is being built.
    single {
        StatisticsManagerImpl(
            get(),
            get(),
            get(),
            inject(),
            get(),
            get(),
            get(),
            get(),
            coroutineScope = get()
        ).also { statistics ->
            // Tool actions, settings changes and the signed-in state are logged as well (nothing started them).
            get<CoroutineScope>().launch {
                // Both calls run in one coroutine, so the settings subscription is registered only
                // after startCollectingToolActions returns.
                statistics.startCollectingToolActions(get<ToolManager>())
                get<SettingsManager>().settings.onChange { old, new -> statistics.onSettingsChange(new, old) }
            }
            // AccountManager is looked up each time the scheduled task runs, not when the manager
            // is created.
            statistics.scheduleStateCollectionTask { statistics.reportUserStates(get<AccountManager>()) }
        }
    } bind StatisticsManager::class

    // The agreement config comes from Koin, while the preference store is the JavaPreferences
    // object passed directly.
    single<EndUserAgreementManager> { EndUserAgreementManagerImpl(get<EuaConfig>(), JavaPreferences) }

    // Qualified as "availableServices" so ServiceManager can request it by name; the list passes
    // this generator first and the Space one second.
    single<ServiceGenerator<ServiceInstance>>(named("availableServices"), definition = ::createDataloreServiceGenerator)
    single<ServiceManager> {
        ServiceManagerImpl(
            listOf(get(named("availableServices")), get<SpaceServiceGenerator>()),
            get(),
            get(),
            get(), get()
        )
    }

    // Single instance per container, built on first request like every definition in this module
    // without createdAtStart.
    single<ExeIconProvider> { ExeIconProviderImpl(get()) }

    single<LocalDesktopManagerImpl> {
        // Also bound as LocalDesktopManager, so code asking for the interface gets this same
        // instance.
        LocalDesktopManagerImpl(get(), get())
    } bind LocalDesktopManager::class

    single<UrlHandler> {
        UrlHandlerImpl(get())
    }

    single<ExitTrigger> {
        ExitTriggerImpl(get())
    }

    single<I18nManagerImpl> {
        // One I18nManagerImpl serves lookups of I18nManager and I18n; its state also feeds
        // ApplicationsRefreshErrorPresenter.
        I18nManagerImpl(get(), get())
    }.binds(arrayOf(I18nManager::class, I18n::class))

    // Derived from the injected Clock, so time marks follow whatever Clock the container supplies.
    single<TimeSource.WithComparableMarks> { get<Clock>().asTimeSource() }

    single<BackgroundTaskScheduler> {
        BackgroundTaskSchedulerImpl(get(), get(), get(), get())
    }

    // Maps the local OS type to the feed's RemoteOs value; Mac becomes RemoteOs.MacOs.
    single<RemoteOs> {
        when (get<OS.Type>()) {
            OS.Type.Windows -> RemoteOs.Windows
            OS.Type.Linux -> RemoteOs.Linux
            OS.Type.Mac -> RemoteOs.MacOs
        }
    }

    single<SignatureManager> { SignatureManager() }

    // RxJava's shared io scheduler, reachable only through the "IoScheduler" qualifier.
    single(named("IoScheduler")) {
        Schedulers.io()
    }
    single {
        // With ignoreUnknownKeys an input with an extra field decodes instead of throwing
        // SerializationException; isLenient also accepts unquoted keys and string values.
        Json {
            isLenient = true
            ignoreUnknownKeys = true
        }
    }

    // Function references as definitions: Koin calls each factory with the resolving scope and its
    // parameters on first request.
    single<ApplicationsRefresher>(definition = ::createApplicationsRefresher)
    // The icon cache that CacheManagerFactory and the views read; its files sit beside the data.
    single<ImageManager> { ImageManagerImpl(get(), get(named("imageCacheDir")), get(named("imageCache")), get(), get()) }
    single<CacheManagerFactory>(definition = ::createCacheManagerFactory)
    single<FileUtils>(definition = ::createFileUtils)
    single<StorageUtils>(definition = ::createStorageUtils)
    single<UIGlobalStateManager>(definition = ::createUiGlobalStateManager) bind UIGlobalState::class
    single<WindowManagerImpl>(definition = ::createWindowManager) bind WindowManager::class
    single<HostResolver>(definition = ::createHostResolver)
    // The type is inferred from createSerializersModule, and consumers must ask for it with the
    // "channelSerializers" qualifier.
    single(named("channelSerializers"), definition = ::createSerializersModule)

    // tool instances and channel state workers
    single<ToolInstanceHelper> { ToolInstanceHelperImpl(get(), get(), get(), get(), get(), get(), get(), get()) }

    single<IdleStateWorker> {
        // The restart inhibitor is resolved once and read on each call.
        val restartInhibitor = get<AppRestartInhibitor>()
        // The connection check and the restart flag are passed as functions, so the worker
        // evaluates them when it runs, not when it is built.
        IdleStateWorker(Win32Integration::isUnrestrictedConnection, { restartInhibitor.restartRequested.value }, get())
    } bind ChannelStateWorker::class
    // The two getOrNull arguments become null when their types have no definition; every plain get
    // throws if its dependency is missing.
    single<PrepareInstallationStateWorker> { PrepareInstallationStateWorker((get<AvailableToolProvider>()).state, getOrNull(), getOrNull(), get(), get(), get(), get(), get(), get()) } bind ChannelStateWorker::class
    single<PreinstallingStateWorker> { PreinstallingStateWorker((get<AvailableToolProvider>()).state, get(), get(), get()) } bind ChannelStateWorker::class
    // getAll passes every definition bound to the element type of its first parameter.
    single<RefreshStateWorker> { RefreshStateWorker(getAll(), get(), get()) } bind ChannelStateWorker::class
    single<CheckingForUpdatesStateWorker> { CheckingForUpdatesStateWorker(get(), get(), get()) } bind ChannelStateWorker::class
    single<DownloadStateWorker> { DownloadStateWorker(get(), get(), get()) } bind ChannelStateWorker::class
    single<PatchDownloadStateWorker> { PatchDownloadStateWorker(get(), get()) } bind ChannelStateWorker::class
    single<VerificationStateWorker> { VerificationStateWorker(get()) } bind ChannelStateWorker::class
    single<PatchVerificationStateWorker> { PatchVerificationStateWorker(get()) } bind ChannelStateWorker::class
    // Singles built by factory functions; without the bind ChannelStateWorker, ChannelStateWorkers
    // would not see them.
    single(definition = ::createBackupVerificationStateWorker) bind ChannelStateWorker::class
    single(definition = ::createUnpackStateWorker) bind ChannelStateWorker::class
    single(definition = ::createPatchingStateWorker) bind ChannelStateWorker::class
    single(definition = ::createInstallingStateWorker) bind ChannelStateWorker::class
    single(definition = ::createSelfUpdateStateWorker) bind ChannelStateWorker::class
    single(definition = ::createSelfUpdatePendingStateWorker) bind ChannelStateWorker::class
    single(definition = ::createConfiguringAfterInstallStateWorker) bind ChannelStateWorker::class
    single(definition = ::createConfiguringAfterUpdateStateWorker) bind ChannelStateWorker::class
    single(definition = ::createUpdatePendingStateWorker) bind ChannelStateWorker::class
    single(definition = ::createRefreshingPendingUpdateStateWorker) bind ChannelStateWorker::class
    single(definition = ::createCancellingPendingUpdateStateWorker) bind ChannelStateWorker::class
    single(definition = ::createApplyingConfiguratorStateWorker) bind ChannelStateWorker::class
    single(definition = ::createResettingSettingsStateWorker) bind ChannelStateWorker::class

    // tool channel
    single {
        // Only a ChannelStateWorker: it does not implement ToolUninstallHandler, and binding it as
        // one made getAll<ToolUninstallHandler>() below fail with a ClassCastException.
        UpdateFailedStateWorker(get<SettingsManager>().settings, get<Clock>())
    }.binds(
        arrayOf(
            ChannelStateWorker::class
        )
    )

    single {
        // getAll collects every binding of ToolUninstallHandler (the IntelliJ, client and OS ones).
        UninstallStateWorker(getAll<ToolUninstallHandler>(), get<ToolUninstaller>())
    }.binds(
        arrayOf(
            ChannelStateWorker::class
        )
    )

    // Takes no dependencies; it is registered only so that ChannelStateWorkers includes it.
    single {
        ConfigurationPendingStateWorker()
    }.binds(
        arrayOf(
            ChannelStateWorker::class
        )
    )

    single {
        // Gathers every single bound as ChannelStateWorker. A new worker joins this list only if
        // its definition binds ChannelStateWorker.
        ChannelStateWorkers(getAll<ChannelStateWorker<*>>())
    }
    // Logs of the tools that run for remote development (Fleet, the thin client): the collectors
    // their modules register under these names; a missing one is skipped.
    single<ToolLogCollector>(named("remoteLogCollector")) {
        // listOfNotNull drops absent collectors, so with neither registered the collector gets an
        // empty list; otherwise Fleet comes before the thin client.
        ToolLogCollectorImpl(
            listOfNotNull(
                getOrNull<ToolSpecificLogCollector>(named("fleetLogCollector")),
                getOrNull<ToolSpecificLogCollector>(named("jbclientLogCollector"))
            )
        )
    }
    single<SystemInfoProvider> {
        SystemInfoProviderImpl()
    }
    single {
        // allowPatches is mapped out of the settings state, so the calculator follows that setting
        // as it changes rather than reading it once.
        ChangeOptionsCalculator(
            get<AvailableToolProvider>().state,
            get<EnvironmentDescriptorProvider>(),
            get<SettingsManager>().settings.mapState { settings: SelfSettings -> settings.advanced.allowPatches },
            get<Clock>(),
            get<FileSystem>(),
            get<BuildMapper>()
        )
    }
    single<ToolManager> {
        // Resolving ToolManager also builds ChannelStateWorkers and with it every channel state
        // worker. The last flag is false for SNAPSHOT builds and for any non-empty install
        // command; it is true only for a release build whose install command is null or "".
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
    // The same instance is read by IdleStateWorker and given to RestartDuringUpdateDisabler.
    single<AppRestartInhibitor> {
        AppRestartInhibitorImpl()
    }

    // tool lifecycle management
    single<ToolManagerProvider> {
        // Resolves ToolManager on each access through the enclosing Koin scope, so creating the
        // provider does not build ToolManager.
        object : ToolManagerProvider {
            override val toolManager: ToolManager
                get() = this@single.get<ToolManager>()
        }
    }
    // Cleanup works on the injected FileSystem and Clock only.
    single<ToolCleanupManager> {
        ToolCleanupManagerImpl(get<FileSystem>(), get<Clock>())
    }

    single {
        // One manager serves both the presenter and the provider role.
        ToolboxVersionUpdateDialogManager()
    }.binds(arrayOf(ToolboxVersionUpdateDialogPresenter::class, ToolboxVersionUpdateDialogProvider::class))

    // install command
    single {
        InstallCommandFactory()
    }
    single {
        // The three join handlers share the injected CoroutineScope.
        InstallCommandHandlers(
            get<JoinTbeCommandHandler>(),
            get<JoinCwmInTbeCommandHandler>(),
            get<JoinPublicCwmCommandHandler>(),
            get<CoroutineScope>()
        )
    }
}

private val eagerCoreModule = module {
    // Exposes GlobalScope as its own type; this is a different binding from the CoroutineScope
    // other definitions receive.
    single<GlobalScope> { GlobalScope }
    // createdAtStart builds this when the container starts, which resolves its eight dependencies,
    // and theirs, at that point.
    single(createdAtStart = true) {
        ApplicationManagerImpl(
            get<StorageManager>(),
            get<BackgroundTaskScheduler>(),
            get<AccountManager>(),
            get<ApplicationsRefresher>(),
            get<VmOptionsSynchronizer>(),
            get<WindowManager>(),
            get<SettingsManager>().settings,
            get<CoroutineScope>()
        )
    }
    // Eager, so linking the settings state to ToolManager happens at startup even though nothing
    // requests this object.
    single(createdAtStart = true) {
        AutoUpdateToolsAppSettingSubscription(
            get<SettingsManager>().settings,
            get<ToolManager>()
        )
    }
    // Also eager; it connects ToolManager to the shared AppRestartInhibitor from startup.
    single(createdAtStart = true) {
        RestartDuringUpdateDisabler(
            get<ToolManager>(),
            get<AppRestartInhibitor>(),
            get<CoroutineScope>()
        )
    }
    // Eager, like the other startup singles, so refresh errors are handled from the first refresh
    // without anyone asking for this object.
    single(createdAtStart = true) {
        ApplicationsRefreshErrorPresenter(
            get<ApplicationsRefresher>(),
            get<SettingsManager>(),
            get<SnackbarManager>(),
            get<I18nManager>().state,
            get<CoroutineScope>()
        )
    }
    // Each untrusted-certificate prompt (raised while joining an organisation) is shown as its snackbar:
    // Accept stores the certificate in the user keystore, anything else rejects it; then the prompt is gone.
    single(named("untrustedCertificatePrompts"), createdAtStart = true) {
        // The definition's value is the Job from the outer launch, registered under
        // "untrustedCertificatePrompts".
        val handler = get<UntrustedCertificateHandler>()
        val certificates = get<CertificateManagerImpl>()
        val snackbars = get<SnackbarManager>()
        val scope = get<CoroutineScope>()
        // Remembers prompts already handed to a snackbar, so a prompt that appears again in a
        // later emission is not shown twice; matching uses CertificateTrustRequest equality.
        val shown = mutableSetOf<CertificateTrustRequest>()
        // One collector per container; each emission is the full set of pending prompts, and only
        // prompts not yet in shown are handled.
        scope.launch {
            handler.pendingUntrustedCertificatePrompts.collect { prompts ->
                (prompts - shown).forEach { prompt ->
                    shown += prompt
                    // Each prompt gets its own coroutine, so a snackbar awaiting the user's answer
                    // does not block collection of later emissions.
                    scope.launch {
                        val result = snackbars.showSnackbar(snackbars.untrustedCertificate(prompt))
                        // Only the primary action counts as acceptance; any other result, for
                        // example a dismissal, passes false.
                        certificates.acceptCertificate(prompt.id, result == SnackbarResult.PrimaryAction)
                        // The prompt is removed after the decision has been passed to the
                        // certificate manager, never before.
                        handler.removePrompt(prompt)
                    }
                }
            }
        }
    }
}

val coreModule: Module = module {
    // All four modules are loaded together whenever coreModule is loaded.
    includes(lazyCoreModule, eagerCoreModule, fileWatcherModule, osIntegrationManagerModule)
}
