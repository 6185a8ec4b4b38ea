/*
 * Registers the enterprise feature's singletons in a lazily loaded Koin module, so each object is
 * built on first request, with its constructor arguments resolved from the container by type or by
 * qualifier. A Path qualified "enterpriseDirectory" is derived from the Toolbox data location, and
 * every named file path below is resolved inside it. Several services also take a dependency
 * qualified "toolScope" that is defined outside this module. Some bindings are registered under an
 * interface type, so callers that ask for that interface receive the enterprise implementation.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactoryImpl
import com.jetbrains.toolbox.enterprise.comms.EnterpriseAuthServiceHandler
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseDisabledPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseRequiredPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseVmOptionsCleanupStep
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.lazyModule

// Koin definitions for the enterprise features: plugin handling, tool configuration and cleanup,
// metrics, tool termination, files in the enterprise data directory and the auth service handler.

val lazyEnterpriseModule = lazyModule {
    single { EnterprisePluginManager(get()); }
    single { EnterprisePluginETagFetcher(get()); }
    single { EnterpriseToolInstallSuggester(get(), get(), get(), get()); }
    single {
        // Two parameters receive the "enterpriseDirectory" qualifier, and both resolve to the same
        // singleton Path.
        EnterpriseDisabledPluginsChangesCalculator(
            get(),
            get(named("enterpriseDirectory")),
            get(named("enterpriseDirectory")),
            get()
        );
    }
    single { HttpUtilsConnector(get()); }
    single { EnterpriseRequiredPluginsManager(get()); }
    single { PluginStarter(get(), get(named("toolScope")), get()); }
    single { EnterprisePredefinedPluginsProvider(); }
    single { EnterprisePluginManagerFactory(); }
    single<EnterpriseCacheManagerFactory> { EnterpriseCacheManagerFactoryImpl(get()); }
    single { EnterpriseVmOptionsChangesCalculator(get(), get(), get()); }
    single { EnterprisePredefinedVmOptionsProvider(); }
    single { EnterpriseToolOptionsProvider(get()); }
    single { EnterpriseToolConfigurationStepsFactory(); }
    // The cleanup configurator below constructs its own instance of this step inside its list,
    // separate from this singleton.
    single { EnterpriseRequiredPluginsCleanupStep(get(), get()); }
    single { EnterpriseToolUpdatesChecker(get(), get(), get(named("toolScope")), get()); }
    single {
        EnterpriseToolConfigurator(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        );
    }
    // Bound only as ToolReconfigurator, so a lookup by the concrete configurator type does not
    // find it. Its three steps are created inline with get(), not fetched as container singletons.
    single<ToolReconfigurator> {
        EnterpriseCleanupToolConfigurator(
            listOf(
                EnterpriseDisabledPluginsCleanupStep(get()),
                EnterpriseRequiredPluginsCleanupStep(get(), get()),
                EnterpriseVmOptionsCleanupStep(get(), get()),
            )
        );
    }
    // bind adds IDESMetrics as a second type for this definition, so requests for IDESMetrics and
    // for IDESMetricsImpl return the same instance.
    single { IDESMetricsImpl(get(), get(), get()); }.bind<IDESMetrics>()
    single { EnterpriseToolUpdateNotifier(get(), get(), get(), get(named("toolScope")), get()); }
    single<DataDirectoryResetter> {
        EnterpriseDataDirectoryResetter(
            get(),
            get(named("enterpriseDirectory")),
        );
    }

    single { EnterpriseConfigManager(get(), get(named("enterpriseDirectory")), get(), get()); }

    // This singleton takes its fifth argument from the container, while the factory below supplies
    // that slot with the caller's updates.
    single { EnterpriseToolTerminator(get(), get(), get(), get(named("toolScope")), get()); }

    single<EnterpriseToolTerminatorFactory> {
        object : EnterpriseToolTerminatorFactory {
            /**
             * Each call builds a new terminator instead of returning a singleton. The four get()
             * calls run at call time against the scope captured by the definition, and the
             * caller's updates fill the last parameter.
             */
            override fun createToolTerminator(
                updates: EnterpriseToolUpdates
            ): EnterpriseToolTerminator =
                EnterpriseToolTerminator(
                    get(),
                    get(),
                    get(),
                    get(named("toolScope")),
                    updates,
                )
        };
    }

    single { EnterpriseIntelliJToolRestarter(get(), get(), get()); }

    // If the data location is D, this yields D/enterprise, and the files below become
    // D/enterprise/auto-installed-tools.json, D/enterprise/info.json and so on.
    single(named("enterpriseDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise"); }
    single(named("autoInstalledToolsFile")) {
        get<Path>(named("enterpriseDirectory")).resolve("auto-installed-tools.json");
    }
    single(named("updaterLookupFile")) {
        get<Path>(named("enterpriseDirectory")).resolve("feed-filter.json");
    }
    single(named("toolboxSettingsFile")) {
        get<Path>(named("enterpriseDirectory")).resolve("toolbox-settings.json");
    }
    single(named("infoFile")) { get<Path>(named("enterpriseDirectory")).resolve("info.json"); }
    single(named("servicesFile")) {
        get<Path>(named("enterpriseDirectory")).resolve("services.json");
    }

    // The flag is checked when the module's definitions are loaded. When it is false, no
    // FlatpakTerminator definition exists, and any get() for it fails to resolve.
    if (IS_UBUNTU_FLATPAK) {
        single { FlatpakTerminator(get(), get(), get(), get(named("toolScope"))); };
    }

    single { EnterpriseAuthServiceHandler(get(), get()); }
}
