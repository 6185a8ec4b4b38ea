/*
 * Koin modules that wire the Windows file-association services; each binding is added only when
 * OS.isWindows() is true, so on other systems both modules stay empty. The outer module includes
 * the serializers module, then defines one shared WindowsAssociations that the refresh and
 * uninstall handlers both receive.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.interop.Win32Shell32
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import org.koin.dsl.bind
import org.koin.dsl.module

private val fileAssociationsWindowsSerializersModule = module {
  if (OS.isWindows()) {
    // A factory, so each lookup builds a new registrar.
    factory { WindowsProgIdExtensionRegistrar() } bind ExtensionRegistrar::class
  }
}

val fileAssociationsWindowsModule = module {
  includes(fileAssociationsWindowsSerializersModule)

  if (OS.isWindows()) {
    single<WindowsAssociations> {
      // Shell32 comes from its static INSTANCE, not from the container.
      WindowsAssociationsImpl(
        win32Registry = get<Win32Registry>(),
        win32Shell32 = Win32Shell32.INSTANCE,
        fileSystem = get<FileSystem>()
      )
    }

    // Settings are read from SettingsManager when this singleton is created.
    single { WindowsAssociationsRefreshHandler(get<WindowsAssociations>(), get<SettingsManager>().settings) } bind ToolRefreshHandler::class

    // Uses the same WindowsAssociations singleton as the refresh handler.
    single { WindowsAssociationsUninstallHandler(get<WindowsAssociations>()) } bind ToolUninstallHandler::class

    single { WindowsProgIdGenerator() } bind ToolConfigurator::class
  }
}
