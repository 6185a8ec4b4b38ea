/*
 * Wires the IntelliJ and VS Code tool support into Koin dependency injection. The lazy module
 * builds each service on its first request. The eager module marks three singletons
 * createdAtStart, so Koin builds them when it starts. Every constructor argument is resolved by
 * type through get(), and a qualifier such as named("vscode") or named("enterprise") chooses among
 * definitions that share a type. Many implementations are also registered under shared interfaces
 * such as ToolRefreshHandler, ToolConfigurator or ToolStatusProvider, so code can look them up
 * through those types.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.notifications.IntelliJLocalAddressInfoProviderImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifier
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifierImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManagerImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManagerImpl
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloaderImpl
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginInstallerImpl
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetectorImpl
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.intellij.plugins.ToolPluginOrphanedBinariesCleaner
import com.jetbrains.toolbox.intellij.plugins.ToolPluginOrphanedBinariesCleanerImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodeCliRunner
import com.jetbrains.toolbox.intellij.plugins.VSCodeCliRunnerImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodeDisabledPluginsManagerImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodePluginDownloaderImpl
import com.jetbrains.toolbox.intellij.plugins.VSCodePluginInstallerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUpdater
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.station.comms.stationCommunicationsLazyModule
import com.jetbrains.toolbox.tools.ToolStatusProvider
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import java.lang.ref.Cleaner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * factory, unlike the single definitions elsewhere, creates a new IntelliJExtensionRegistrar on
 * every request.
 */
private val intellijSerializersModule = module {
    factory { IntelliJExtensionRegistrar() } bind ExtensionRegistrar::class
}

/**
 * The includes make any module that includes this one also carry the serializer and station
 * communication definitions.
 */
private val lazyIntellijModule = module {
    includes(intellijSerializersModule)
    includes(stationCommunicationsLazyModule)
    single<IntelliJLocalAddressInfoProvider> { IntelliJLocalAddressInfoProviderImpl(get(), get()) }
    single<VmOptionsManager> { VmOptionsManagerImpl(get(), get()) }
    // The second argument is looked up by the "portsDirectory" qualifier rather than by type
    // alone, so a definition with that name must exist.
    single { VmOptionsValidator(get(), get(named("portsDirectory"))) }
    single { IntelliJInstallStepAdjuster(get(), get()) } bind InstallStepAdjuster::class
    single { CustomVmOptionsRenamer(get()) } bind ToolRefreshHandler::class
    // The configurator receives the provider's state instead of the provider. The one singleton
    // answers lookups as IntelliJConfigurator, ToolConfigurator and ToolRefreshHandler.
    single<IntelliJConfigurator> {
        IntelliJConfigurator(
            get<AvailableToolProvider>().state,
            get(),
            get(),
            get(),
            get()
        )
    } binds arrayOf(ToolConfigurator::class, ToolRefreshHandler::class)
    // Once built, it follows the UI language: a change reconfigures every tool (plugin and locale).
    single<IntelliJLocalizer> {
        // launch returns at once, so building the localizer does not wait for the loop. That
        // coroutine runs in the injected scope and lasts as long as the scope does.
        IntelliJLocalizer(get(), get<AvailableToolProvider>().state, get(), get(), get(), get(), get())
            .also { localizer -> get<CoroutineScope>().launch { localizer.reapplyLocalizationAutomatically(get()) } }
    } binds arrayOf(ToolConfigurator::class, ToolRefreshHandler::class)
    single { IntelliJResetSettingsHandler(get(), get(), get(), get()) } bind ResetToolSettingsHandler::class
    single<IntelliJNotifier> { IntelliJNotifierImpl(get(), get()) }
    single<IntelliJResponseManager> { IntelliJResponseManagerImpl(get()) }
    // This installer and the config importer on the next line are both bound to ToolInstaller, so
    // two definitions provide that type here.
    single { IntelliJToolInstaller() } bind ToolInstaller::class
    single { IntelliJToolConfigImporter(get(), get(), get()) } bind ToolInstaller::class
    single { IntelliJUninstallHandler(get()) } bind ToolUninstallHandler::class
    single<IntellijDirectoriesPathResolver> { IntellijDirectoriesPathResolverImpl(get()) }
    single<IntellijPluginVersionDetector> { IntellijPluginVersionDetectorImpl(get()) }
    single<IntelliJDefaultDirectoryProvider> { IntelliJDefaultDirectoryProviderImpl(get(), get()) }
    single<ToolPluginInstaller> { IntellijPluginInstallerImpl(get(), get()) }
    single<VSCodeCliRunner> { VSCodeCliRunnerImpl(get()) }
    // The "vscode" qualifier keeps the VS Code installer apart from the unqualified IntelliJ one,
    // and a plain get<ToolPluginInstaller>() gets the IntelliJ one.
    single<ToolPluginInstaller>(named("vscode")) { VSCodePluginInstallerImpl(get()) }
    single<ToolDisabledPluginsManager> { IntelliJDisabledPluginsManagerImpl(get(), get()) }
    single<ToolDisabledPluginsManager>(named("vscode")) { VSCodeDisabledPluginsManagerImpl(get()) }
    // One shared java.lang.ref.Cleaner, which runs its cleaning actions on its own thread.
    single { Cleaner.create() }
    single<ToolPluginOrphanedBinariesCleaner> { ToolPluginOrphanedBinariesCleanerImpl(get(), get()) }
    single<ToolPluginDownloader> {
        // The default downloader passes null where the enterprise variant below passes the
        // "enterprise"-qualified dependency.
        IntelliJPluginDownloaderImpl(get(), get(), get(), null, get(), get())
    }
    single<ToolPluginDownloader>(named("enterprise")) {
        // Same class as the default, with the "enterprise"-qualified dependency and an
        // "enterprise" string as extra arguments.
        IntelliJPluginDownloaderImpl(get(), get(), get(), get(named("enterprise")), get(), get(), "enterprise")
    }
    single<ToolPluginDownloader>(named("vscode")) {
        VSCodePluginDownloaderImpl(get(), get())
    }
    // The definition is typed as the implementation, so lookups by the class, by
    // IntelliJStatusManager and by ToolStatusProvider all return the same instance.
    single<IntelliJStatusManagerImpl> {
        IntelliJStatusManagerImpl(get(), get(), get(), get(), get())
    } binds arrayOf(IntelliJStatusManager::class, ToolStatusProvider::class)
    single<IntelliJDiscoveryStatusManagerImpl> {
        IntelliJDiscoveryStatusManagerImpl(get(), get(), get(), get())
    } binds arrayOf(IntelliJDiscoveryStatusManager::class, ToolStatusProvider::class)
    // The collector can be fetched by the "intelliJLogCollector" qualifier and is also bound to
    // ToolSpecificLogCollector.
    single<IntelliJLogCollector>(named("intelliJLogCollector")) { IntelliJLogCollector(get(), get(), get()) } bind ToolSpecificLogCollector::class
    single<IntelliJSplitModeHelper> { IntelliJSplitModeHelperImpl(get(), get<AvailableToolProvider>().state, get()) }
    single<ToolWelcomeScreenHelper> { IntelliJWelcomeScreenHelper(get()) }
}

/**
 * Because these are built at startup, every dependency they get() from the lazy module is built at
 * that point too.
 */
private val eagerIntellijModule = module {
    single<IntelliJSettingsUpdater>(createdAtStart = true) { VmOptionsUpdater(get(), get(), get(), get(), get()) }
    single<IntelliJUpdateNotifier>(createdAtStart = true) { IntelliJUpdateNotifier(get(), get(), get(), get(), get(), get()) }
    single<VmOptionsSynchronizer>(createdAtStart = true) { VmOptionsSynchronizerImpl(get(), get()) }
}

/**
 * The public module combines both parts. Without the eager part, the three startup singletons
 * would not exist.
 */
val intellijModule = module {
    includes(lazyIntellijModule)
    includes(eagerIntellijModule)
}
