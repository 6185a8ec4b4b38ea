/*
 * Builds the Koin module that wires the desktop UI layer: notifications, the Compose window
 * service and its shared setup, the main window manager, navigation, screen management, freeze
 * detection, the tray icon and the registrations for entity types. It includes the common UI
 * module first, so its definitions can satisfy the get() calls here. Most definitions are lazy
 * singletons that Koin creates on first lookup. App, FrontendWindowEmbeddedWorker, TrayWidget and,
 * on Windows only, WindowsRendererSwitcher are created as soon as Koin starts. Each untyped get()
 * is resolved from the parameter type of the constructor it feeds.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ea.ExceptionCollector
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.common.uiCommonModule
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponents
import com.jetbrains.toolbox.ui.freezedetect.FreezeDetectorNotifier
import com.jetbrains.toolbox.ui.navigation.EmptyNavigator
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.ui.rhizome.TrayContextMenuItemEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.MainWindowManagerImpl
import com.jetbrains.toolbox.ui.window.PopupWindowsImpl
import com.jetbrains.toolbox.ui.window.TestWindowsProviderImpl
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val uiModule : Module = module {
    includes(
        uiCommonModule
    )

    // The instance is built from the I18nManager's state. It is stored under its concrete type and
    // is also bound to NotificationManager, so a lookup by either type returns this same object.
    // CommonComposeSetup asks for the concrete type.
    single<NotificationManagerImpl>() {
        NotificationManagerImpl(get<I18nManager>().state, get())
    }.bind(NotificationManager::class)

    // createdAtStart makes Koin build App while it starts up, rather than waiting for the first
    // lookup.
    single<App>(createdAtStart = true) {
        App(get(), get())
    }

    // binds registers this one instance under both CommonComposeSetupBase and CommonComposeSetup.
    // ComposeWindowsService looks it up by the base type and still receives this singleton. The
    // coroutine context is the one registered under the name "rhizome", not an unnamed
    // CoroutineContext.
    single<CommonComposeSetup> {
        CommonComposeSetup(
            get<ThemeManager>(),
            get<ApplicationsRefresher>(),
            get<AccountManager>(),
            get<OSIntegrationManager>(),
            get<UrlHandler>(),
            get<WindowManager>(),
            get<DialogManagerImpl>(),
            get<NotificationManagerImpl>(),
            get<SettingsManager>(),
            get<StorageManager>(),
            get<DownloadManager>(),
            get<StatisticsManager>(),
            get<EnterpriseConfigManager>(),
            get<EnterpriseToolboxSettingsProvider>(),
            get<ServiceManager>(),
            get<ShellLaunchersDirectoryManager>(),
            get<ShellLauncherNameValidator>(),
            get<I18nManager>(),
            get<ExitTrigger>(),
            get<EntityRendererHelper>(),
            get<CoroutineContext>(named("rhizome")),
            get<ImageIdResolver>(),
            get<CoroutineScope>()
        )
    }.binds(arrayOf(CommonComposeSetupBase::class, CommonComposeSetup::class))

    // The list pairs composition locals with values: LocalMainWindowManager gets the
    // MainWindowManager singleton and LocalNavigator gets EmptyNavigator. The service receives
    // these values as passed here.
    single<ComposeWindowsService> {
        ComposeWindowsService(
            get<ComposeWindowManager>(),
            get<CommonComposeSetupBase>(),
            get<ExitTrigger>(),
            get<ExceptionCollector>(),
            get<SettingsManager>(),
            get<CoroutineScope>(),
            listOf(
                LocalMainWindowManager provides get<MainWindowManager>(),
                LocalNavigator provides EmptyNavigator
            )
        )
    }

    // The interface type is the only lookup key. A request for MainWindowManagerImpl itself finds
    // no definition in this module.
    single<MainWindowManager> {
        MainWindowManagerImpl(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }

    // Built lazily on first lookup. Its TrayIconManager dependency is declared only inside the try
    // block at the end of this module.
    single<ToolboxUi> {
        ToolboxUi(
            get<ApplicationsRefresher>(),
            get<OSIntegrationManager>(),
            get<UrlHandler>(),
            get<SnackbarManagerImpl>(),
            get<SettingsManager>(),
            get<StorageManager>(),
            get<StatisticsManager>(),
            get<UIGlobalState>(),
            get<DevEnvironmentManager>(),
            get<WindowManager>(),
            get<PluginViewManager>(),
            get<ProviderViewManager>(),
            get<EnvironmentViewManagerFactory>(),
            get<ToolViewManager>(),
            get<ToolboxAppViewManager>(),
            get<ProjectViewManager>(),
            get<ScreenManager>(),
            get<ExitTrigger>(),
            get<WelcomeScreenManager>(),
            get<EnvironmentVisibilityManager>(),
            get<CoroutineScope>(),
            get<AppRestartInhibitor>(),
            get<TrayIconManager>(),
        )
    }

    single<PopupWindows> {
        PopupWindowsImpl(get(), get(), get())
    }

    single<TestWindowsProvider> {
        TestWindowsProviderImpl(get())
    }

    // Each of the three get() calls takes its type from the matching ScreenManager constructor
    // parameter. ToolboxUi receives this same singleton.
    single<ScreenManager> {
        ScreenManager(
            get(),
            get(),
            get()
        )
    }

    single<NavigationStackStorage> {
        NavigationStackStorage(
            get(),
            get()
        )
    }

    // Holds no dependencies, so one shared instance is built with no arguments.
    single<ScreenSerializer> {
        ScreenSerializer()
    }

    // Each of the four constructor arguments is resolved by its parameter type when the factory is
    // first requested.
    single<NavigatorFactory> {
        NavigatorFactory(
            get(),
            get(),
            get(),
            get()
        )
    }

    single<SavedStateHolder> {
        SavedStateHolder()
    }

    // Lazy singleton; its nine dependencies are looked up by the types of the constructor
    // parameters.
    single<FreezeDetectorNotifier> {
        FreezeDetectorNotifier(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    // Created at startup. inject() passes a Lazy, so that dependency is resolved only when the
    // worker first reads it, not while Koin is still starting.
    single<FrontendWindowEmbeddedWorker>(createdAtStart = true) {
        FrontendWindowEmbeddedWorker(
            get<SettingsManager>(),
            inject(),
            get()
        )
    }

    single<NavigableWindowsPool>() {
        NavigableWindowsPool(
            get(),
            get()
        )
    }

    // Code that asks for the UiComponents interface receives the Compose-based implementation.
    single<UiComponents> {
        ComposableUiComponents()
    }

    // Made for each visit of the internal kitchen sink screen, which looks it up when it opens.
    factory<KitchenSinkViewModel> {
        KitchenSinkViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get())
    }

    // The OS check runs once, while the module is being built. On other systems
    // WindowsRendererSwitcher is never declared, so looking it up there fails. On Windows it is
    // created eagerly.
    if (OS.isWindows()) {
        single<WindowsRendererSwitcher>(createdAtStart = true) {
            WindowsRendererSwitcher(get(), get())
        }
    }

    // Entity types are registered under a qualifier derived from their companion class
    single<EntityType<*>>(TypeQualifier(SidebarItemEntity.Companion::class)) {
        // The companion object itself is the instance registered for the qualifier above.
        SidebarItemEntity
    }

    // Any exception thrown while these tray-related definitions are declared is logged, and the
    // module still finishes building. The factory lambdas inside run later, when Koin resolves the
    // types.
    try {
        single<TrayIconManager>() {
            TrayIconManager()
        }

        // Created when Koin starts: it owns the tray icon and answers the window's show requests.
        single<TrayWidget>(createdAtStart = true) {
            // getAll() gathers every definition registered for the inferred parameter type, in any
            // number. Each other get() must match exactly one definition.
            TrayWidget(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                getAll(),
                get()
            )
        }

        // Uses the same qualifier scheme as SidebarItemEntity. A distinct TypeQualifier lets
        // several EntityType<*> singletons coexist without replacing one another.
        single<EntityType<*>>(TypeQualifier(TrayContextMenuItemEntity.Companion::class)) {
            TrayContextMenuItemEntity
        }
    } catch (e: Throwable) {
        // The error and its stack trace go to the tinylog logger, and building continues past the
        // failed declaration.
        Logger.error(e, "Failed to initialize the tray widget")
    }

}
