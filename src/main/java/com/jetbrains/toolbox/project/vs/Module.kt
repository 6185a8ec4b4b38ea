package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.project.ProjectDetector
import org.koin.dsl.bind
import org.koin.dsl.module

val projectVisualStudioModule = module {
    // Visual Studio's recent solutions are read from the Windows registry; its detector is bound
    // only there, like the Visual Studio detector it asks.
    if (OS.isWindows) {
        single { VisualStudioProjectDetector(get(), get(), get(), get(), get(), get(), get(), get()) }.bind(ProjectDetector::class)
    }
}
