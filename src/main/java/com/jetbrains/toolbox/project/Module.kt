/*
 * Registers the project subsystem with Koin as singletons. The five updaters are each bound as
 * ProjectModelUpdater so they can be collected together, ProjectManagerImpl is built from those
 * collections, and a "local" qualified manager wraps the default one.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val projectModule = module {
    single { ProjectExistenceCheckUpdater(get(), get()) }.bind<ProjectModelUpdater>()

    single { VcsRootModelUpdater(get(), get()) }.bind<ProjectModelUpdater>()

    single { InstalledToolLaunchMethodUpdater(get(), get<AvailableToolProvider>().state, get(), get()) }
        .bind<ProjectModelUpdater>()

    single { AvailableToolLaunchMethodUpdater(get<AvailableToolProvider>().state, get()) }
        .bind<ProjectModelUpdater>()

    single { CustomLaunchMethodUpdater(get(), get()) }.bind<ProjectModelUpdater>()

    single<ProjectRefreshTrigger> { ProjectRefreshTriggerImpl() }

    // Each getAll() gathers every definition bound to the parameter's type, so an updater bound
    // above reaches the manager without being listed here.
    single<ProjectManager> { ProjectManagerImpl(getAll(), getAll(), getAll(), get()) }

    single { LocalProjectLauncher(get(), get(), get<AvailableToolProvider>().state, get()) }.bind<ProjectLauncher>()

    // Local view of the project manager: hides remote projects
    single<ProjectManager>(named("local")) { get<ProjectManager>().filteredBy { it !is RemoteProject } }

    // Code that asks for the "local" collector gets this shared object rather than a new instance.
    single<ProjectLogCollector>(named("local")) { DummyProjectLogCollector }
}
