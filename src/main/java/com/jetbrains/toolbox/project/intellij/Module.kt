/*
 * Registers Koin singletons for the IntelliJ project scanner and detector, resolving their
 * constructor arguments from the container by type.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.dsl.bind
import org.koin.dsl.module

val projectIntellijModule = module {
    single { IntelliJProjectScanner(get(), get(), get(), get()) }
    // Takes AvailableToolProvider's state, and bind also serves this instance as a
    // ProjectDetector.
    single {
        IntelliJProjectDetector(
            get<AvailableToolProvider>().state,
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }.bind(ProjectDetector::class)
}
