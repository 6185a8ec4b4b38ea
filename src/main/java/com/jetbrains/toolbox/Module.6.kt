/*
 * Declares the Koin dependency-injection bindings for the application core and combines them into
 * the public coreModule. The lazy module registers shared singletons: the HTTP client, the JSON
 * parser, the I/O scheduler, notifications and the main-thread coroutine dispatcher. Koin builds
 * these only on first request. The eager module marks its services createdAtStart, so Koin builds
 * them when the container starts, resolving their dependencies through get().
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val lazyCoreModule = module {
    single(named("ManagerFactory")) { ManagerFactory(builtInUtilities = get()) }
    // bind also exposes this one ApplicationHttpClient instance as HttpClientFactory, so both
    // types resolve to the same object.
    single { ApplicationHttpClient(get()) }.bind<HttpClientFactory>()
    single(named("IoScheduler")){
        Schedulers.io()
    }
    single {
        // isLenient accepts non-strict JSON such as unquoted keys, and ignoreUnknownKeys skips
        // fields with no matching property instead of failing decoding.
        Json {
            isLenient = true
            ignoreUnknownKeys = true
        }
    }
    single { I18nApi(toolboxHttpClient = get()) }
    single { Notifications(
        eventListener = get<NotificationEventListener>(),
        notificationsQueue = get(),
        environmentInfo = get(),
        processUtils = get(),
        providedNotificationEventCallbackListener = get()
    )}

    // Registered under the CoroutineDispatcher type, so any component asking for a dispatcher
    // receives this main-thread wrapper.
    single<CoroutineDispatcher> { UncaughtExceptionHandlerDispatcher(
        parent = Dispatchers.Main,
        globalDispatcherErrorListener = object: UncaughtExceptionHandlerDispatcher.GlobalDispatcherErrorListener {
            override fun onError(error: Throwable) {
                // ExceptionLogger is looked up on each error rather than at construction, so it
                // need not exist when the dispatcher is built.
                get<ExceptionLogger>().handle(error)
            }
        }
    ) }
    // Application-wide coroutine scope
    single {   GlobalScope }
}
private val eagerCoreModule = module {
    // createdAtStart makes Koin build these at container start, so a missing binding fails startup
    // instead of first use.
    single(createdAtStart = true) {
        // The arguments are positional. The seventh is the SettingsManager's settings property,
        // not the manager itself.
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
    single(createdAtStart = true) {
        AutoUpdateToolsAppSettingSubscription(
            get<SettingsManager>().settings,
            get<ToolManager>()
        )
    }
    single(createdAtStart = true) {
        UpdatesAvailableNotifier(
            get<ApplicationsRefresher>(),
            get<ToolManager>(),
            get<Notifications>(),
            get<I18n>(),
            get<CoroutineScope>()
        )
    }
    single(createdAtStart = true) {
        RestartDuringUpdateDisabler(
            get<ToolManager>(),
            get<AppRestartInhibitor>(),
            get<CoroutineScope>()
        )
    }
    single(createdAtStart = true) {
        ApplicationsRefreshErrorPresenter(
            get<ApplicationsRefresher>(),
            get<SettingsManager>(),
            get<SnackbarManager>(),
            get<I18nManager>().state,
            get<CoroutineScope>()
        )
    }
}

/**
 * The two private modules are reachable only through this combined module.
 */
val coreModule = module {
    includes(lazyCoreModule)
    includes(eagerCoreModule)
}
