/*
 * Declares Koin bindings for Windows Start menu shortcut support, registered only on Windows so
 * elsewhere both modules stay empty. The main module includes the registrar module and wires a
 * shared subdirectory path and Win32Shortcuts into a refresher bound as ToolRefreshHandler and an
 * uninstall handler bound as ToolUninstallHandler.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val shortcutsWindowsSerializersModule = module {
    if (OS.isWindows) {
        factory { WindowsShortcutExtensionRegistrar() } bind ExtensionRegistrar::class
    }
}

val shortcutsWindowsModule = module {
    includes(shortcutsWindowsSerializersModule)
    if (OS.isWindows) {
        // The qualifier lets the refresher fetch this exact Path rather than any other Path
        // binding.
        single (named("shortcutCommonSubdir")) {"JetBrains Toolbox".toPath()}
        single <Win32Shortcuts> {Win32ShortcutsImpl }
        // The refresher receives the settings mapped by mapState to just the
        // createStartMenuShortcuts flag.
        single<ShortcutsRefresher> {
            ShortcutsRefresher(
                (get(named("shortcutCommonSubdir")) as Path),
                (get() as Win32Shortcuts),
                (get() as ToolManagerProvider),
                (get() as SettingsManager).settings.mapState() { it.tools.createStartMenuShortcuts },
                (get() as FileSystem)
            )
        } bind ToolRefreshHandler::class
        single<ShortcutsUninstallHandler> {
            ShortcutsUninstallHandler(win32Shortcuts = get() as Win32Shortcuts)
        } bind ToolUninstallHandler::class
    }
}
