/*
 * Registers Koin singletons for the Fleet scanner, detector and launch-method updater, each built
 * once with constructor arguments that the container resolves by type.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.dsl.bind
import org.koin.dsl.module

val projectFleetModule = module {
    single { FleetProjectScanner(get()) }
    // The detector gets the tool provider's state, not the provider itself, and bind also exposes
    // this one instance as a ProjectDetector.
    single {
        FleetProjectDetector(get(),
            get<AvailableToolProvider>().state,
            get(),
            get(),
            get(),
            get()
        )
    }.bind(ProjectDetector::class)
    // Bound so that lookups of ProjectModelUpdater return this same instance.
    single {
        FleetLaunchMethodUpdater(
            get(),
            get(),
            get()
        )
    }.bind(ProjectModelUpdater::class)
}
