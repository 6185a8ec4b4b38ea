/*
 * Builds a Koin lazy module that registers one shared instance of the tool instance helper and of
 * each tool state worker, wiring their constructor arguments from other container definitions.
 * Each instance is created on its first request and reused afterwards.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.CheckingForUpdatesStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PreinstallingStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.module.LazyModule
import org.koin.dsl.lazyModule

// Koin singletons for the tool instance helper and the tool state workers.
val lazyCoreModule: LazyModule = lazyModule {

    // All eight arguments are resolved by type, so each one needs a registered definition or
    // resolution fails.
    single<ToolInstanceHelper> { ToolInstanceHelperImpl(get(), get(), get(), get(), get(), get(), get(), get()) }

    single<IdleStateWorker> {
        // The restart inhibitor is resolved once and read on each call.
        val restartInhibitor = get<AppRestartInhibitor>()
        // The connection check is passed as a function reference, so the worker can query it again
        // on each use.
        IdleStateWorker(Win32Integration::isUnrestrictedConnection, { restartInhibitor.restartRequested.value }, get())
    }
    // This worker and the next read the same provider's state; getOrNull gives null for an absent
    // definition instead of failing.
    single<PrepareInstallationStateWorker> { PrepareInstallationStateWorker((get<AvailableToolProvider>()).state, getOrNull(), getOrNull(), get(), get(), get(), get(), get(), get()) }
    single<PreinstallingStateWorker> { PreinstallingStateWorker((get<AvailableToolProvider>()).state, get(), get(), get()) }
    // getAll gathers every definition of the parameter's type, possibly none.
    single<RefreshStateWorker> { RefreshStateWorker(getAll(), get(), get()) }
    single<CheckingForUpdatesStateWorker> { CheckingForUpdatesStateWorker(get(), get(), get()) }
    single<DownloadStateWorker> { DownloadStateWorker(get(), get(), get()) }
    single<PatchDownloadStateWorker> { PatchDownloadStateWorker(get(), get()) }
    single<VerificationStateWorker> { VerificationStateWorker(get()) }
    single<PatchVerificationStateWorker> { PatchVerificationStateWorker(get()) }

}
