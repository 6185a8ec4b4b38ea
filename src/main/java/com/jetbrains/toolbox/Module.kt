package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.managers.ServiceManagerImpl

import kotlinx.coroutines.CoroutineScope

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.lazyModule

internal val lazyCoreModule = lazyModule {
    single<Notifications> {
        // This when must cover every OS.Type, so adding a platform needs a branch here.
        when (get<OS.Type>()) {
            OS.Type.Windows -> NotificationsWindows(get<UIGlobalState>(), get<WindowManager>())
            OS.Type.Mac -> NotificationsMac(get<UIGlobalState>(), get<WindowManager>())
            // The Linux branch requires the bound OSIntegrationManagerImpl to be an
            // OSIntegrationManagerLinux, otherwise the cast throws ClassCastException when
            // Notifications is first requested.
            OS.Type.Linux -> NotificationsLinux(
                    get<UIGlobalState>(),
                    (get<OSIntegrationManagerImpl>() as OSIntegrationManagerLinux),
                get<WindowManager>()
            )
        }
    }

    single<WellKnownPaths> { StandardPaths }
    single<IntellijPreferenceManager> { IntellijPreferenceManager(get<CoroutineScope>()) }

    single<FusAssistantProvider> { FusAssistantProviderImpl(deviceId(), get()) }

    single<JetBrainsAnalytics> {
        // Both event logs share the "statistics" directory.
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
            osType = get(),
            providers = getAll(),
            coroutineScope = get()
        )
    }

    single {
        // inject() passes a lazy reference, so that dependency is resolved only when first used
        // rather than when the manager is built.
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
        )
    } bind StatisticsManager::class

    single<EndUserAgreementManager> { EndUserAgreementManagerImpl(get<EuaConfig>(), JavaPreferences) }

    single<ServiceManager> {
        ServiceManagerImpl(
            listOf(get(named("availableServices"))),
            get(),
            get(),
            get(), get()
        )
    }

    single<ExeIconProvider> { ExeIconProviderImpl(get()) }
}
