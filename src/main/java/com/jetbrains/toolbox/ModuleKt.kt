/*
 * Koin modules that register core services as singletons, each resolving its constructor arguments
 * with get() from the same container when first requested. The OS integration manager is chosen
 * from OS.type when it is built, while RemoteOs is mapped from an OS.Type resolved from the
 * container.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.integration.LocalDesktopManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.integration.UrlHandlerImpl
import kotlin.time.TimeSource
import kotlinx.coroutines.GlobalScope
import kotlinx.datetime.Clock
import kotlinx.datetime.asTimeSource
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

// Picks the platform-specific OS integration for the running system.
val osIntegrationManagerModule: Module = module {
    // Registered under OSIntegrationManagerImpl and also bound to OSIntegrationManager, so both
    // types resolve to the same single instance.
    single<OSIntegrationManagerImpl> {
        // Resolved by the "log" qualifier and passed as the fourth argument in every branch.
        val logFile = get<Path>(named("log"))
        when (OS.type) {
            OS.Type.Windows -> OSIntegrationManagerWindows(get(), get(), get(), logFile, get())
            // Linux also needs two qualified dependencies; the unqualified get() calls resolve by
            // parameter type.
            OS.Type.Linux -> OSIntegrationManagerLinux(get(), get(), get(), logFile, get(), get(), get(named("updateIconCache")), get(named("updateMimeTypesCacheDb")))
            OS.Type.Mac -> OSIntegrationManagerMac(get(), get(), get(), logFile, get(), get())
        }
    } bind OSIntegrationManager::class
}

private val lazyCoreModule = module {

    single<LocalDesktopManagerImpl> {
        LocalDesktopManagerImpl(get(), get())
    }

    single<UrlHandler> {
        UrlHandlerImpl(get())
    }

    single<ExitTrigger> {
        ExitTriggerImpl(get())
    }

    single<I18nManagerImpl> {
        I18nManagerImpl(get(), get())
    }

    // Turns the container's Clock into a comparable-mark time source, so it follows whatever Clock
    // is bound.
    single<TimeSource.WithComparableMarks> { get<Clock>().asTimeSource() }

    single<BackgroundTaskScheduler> {
        BackgroundTaskSchedulerImpl(get(), get(), get(), get())
    }

    single<RemoteOs> {
        // The when covers all three OS types, so no other branch is needed.
        when (get<OS.Type>()) {
            OS.Type.Windows -> RemoteOs.Windows
            OS.Type.Linux -> RemoteOs.Linux
            OS.Type.Mac -> RemoteOs.MacOs
        }
    }

    single<SignatureManager> { SignatureManager() }
}

private val eagerCoreModule = module {
    single<GlobalScope> { GlobalScope }
}

val coreModule: Module = module {
    // Only this combined module is public; both parts stay private.
    includes(lazyCoreModule, eagerCoreModule)
}
