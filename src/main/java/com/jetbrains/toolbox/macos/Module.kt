/*
 * Binds MacOSAppRenamer as a ToolRefreshHandler singleton only on macOS. On other systems the
 * module declares nothing.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem
import org.koin.dsl.bind
import org.koin.dsl.module

val macOSmodule = module {
    if (OS.type == OS.Type.Mac) {
        single { MacOSAppRenamer(get<FileSystem>(), get<ToolUninstaller>()) }.bind(ToolRefreshHandler::class)
    }
}
