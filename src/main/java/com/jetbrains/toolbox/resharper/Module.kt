package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.hive.HiveManagerImpl
import com.jetbrains.toolbox.resharper.hive.HiveStorage
import com.jetbrains.toolbox.resharper.vs.CompositeVisualStudioDetector
import com.jetbrains.toolbox.resharper.vs.VisualStudio2015MinusDetector
import com.jetbrains.toolbox.resharper.vs.VisualStudio2017PlusDetector
import com.jetbrains.toolbox.resharper.vs.VisualStudio2017PlusEnumerator
import com.jetbrains.toolbox.resharper.vs.VisualStudio2017PlusEnumeratorImpl
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler

import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val resharperSerializersModule = module {
    // The OS check runs once, when the module is built, not at each lookup.
    if (OS.isWindows) {
        factory {
            ReSharperExtensionRegistrar()
        } bind ExtensionRegistrar::class
    }
}

val resharperModule = module {
    includes(resharperSerializersModule)
    if (OS.isWindows) {
        single<VisualStudio2017PlusEnumerator> { VisualStudio2017PlusEnumeratorImpl() }
        single<VisualStudioDetector> {
            // The detectors are listed with the 2017-and-later one first.
            CompositeVisualStudioDetector(
                listOf(
                    VisualStudio2017PlusDetector(get(), get()),
                    VisualStudio2015MinusDetector(get(), get())
                )
            )
        }
        single<DotNetToolDetector> {
            DotNetToolDetectorImpl(get(), get())
        }
        single<DotNetToolExecutableNameResolver> {
            DotNetToolExecutableNameResolverImpl(get())
        }
        single {
            // The explicit type arguments select the two detectors; the third get() is inferred
            // from the constructor's parameter type.
            ReSharperRefreshHandler(get<DotNetToolDetector>(), get<VisualStudioDetector>(), get())
        } bind ToolRefreshHandler::class

        single { ReSharperSettingsStorage() } binds arrayOf(ActiveBuildStorage::class, HiveStorage::class)
        single<InstalledReSharperToolsProvider> { InstalledReSharperToolsProviderImpl(get()) }
        single<HiveManager> { HiveManagerImpl(get(), get()) }
        single<ReSharperInstaller> { ReSharperInstallerImpl(get(), get(), get()) }

        // bind makes the installer resolvable as ToolInstaller as well as by its own class.
        single { ReSharperToolInstaller(get()) } bind ToolInstaller::class
        single { ReSharperToolUninstallHandler(get()) } bind ToolUninstallHandler::class
    }
}
