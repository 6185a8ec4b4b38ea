/*
 * Builds Koin dependency modules that register the Windows registration components only when the
 * current OS is Windows; on other systems both modules stay empty. The public module pulls in the
 * extension-registrar module, then adds a singleton configurator, uninstall handler and
 * installed-app scanner, each resolving its constructor arguments from the container.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider

import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

private val registrationWindowsSerializersModule = module {
    if (OS.isWindows()) {
        // A factory, so every lookup of ExtensionRegistrar creates a fresh registrar instance.
        factory { WindowsRegistrationExtensionRegistrar() } bind ExtensionRegistrar::class
    }
}

val registrationWindowsModule = module {
    includes(registrationWindowsSerializersModule)
    if (OS.isWindows()) {
        single {
            WindowsRegistrationConfigurator(
                get(),
                get(),
                get<AvailableToolProvider>().state,
                get(),
                get(),
            )
        } bind ToolConfigurator::class
        single {
            WindowsRegistrationUninstallHandler(
                get(),
                get(),
                get(),
                get(),
            )
        } bind ToolUninstallHandler::class
        // One scanner instance serves both interfaces, so lookups by either type share it.
        single { WindowsInstalledAppScannerImpl(get()) } binds arrayOf(
            LocalToolPathProvider::class,
            WindowsInstalledAppScanner::class,
        )
    }
}
