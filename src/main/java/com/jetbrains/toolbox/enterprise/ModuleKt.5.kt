package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
import org.koin.core.qualifier.named
import org.koin.dsl.module

// Builds the enterprise Koin modules: the lazy module, the eager module with its
// single definitions, and the module that includes both.

/**
 * Koin module for the enterprise features that are created lazily.
 */
private val lazyEnterpriseModule = module {
    lazyEnterpriseModuleLambda74(this)
}

/**
 * Koin module for the enterprise features that are created eagerly at start.
 */
private val eagerEnterpriseModule = module(createdAtStart = true) {

    // Created when Koin starts, so every dependency fetched with get() must already be defined
    // then or startup fails. The configurator needs the exact "disableEnterpriseModeConfigurator"
    // qualifier, and getAll() gives every matching cache, or an empty list.
    single {
        EnterpriseOnAuthStateChangeSetup(
            applicationsRefresher = get(),
            configManager = get(),
            enterpriseAccountProvider = get(),
            enterpriseToolTerminatorFactory = get(),
            toolManager = get(),
            disableEnterpriseModeConfigurator = get(named("disableEnterpriseModeConfigurator")),
            caches = getAll(),
            enterprisePluginSubscriptionsCleaner = get(),
            enterpriseLicenseLimitStatusManager = get(),
            updateDialog = get(),
            storageManager = get(),
            scope = get(),
        )
    }

    // getAll() passes every registered forced-settings checker; with none registered the list is
    // empty.
    single {
        EnterpriseSettingsController(
            accountManager = get(),
            intervalsProvider = get(),
            enterpriseForcedSettingsCheckers = getAll(),
            enterpriseSettingsRefresher = get(),
            scope = get(),
        )
    }

    single {
        EnterpriseFleetInfoFileManager(
            enterpriseConfigManager = get(),
            enterpriseFleetInfoFileEditor = get(),
            executablePathProvider = get(),
            scope = get(),
        )
    }
}

val enterpriseModule = module {
    // Loading this one module registers both the lazy and eager definitions.
    includes(lazyEnterpriseModule, eagerEnterpriseModule)
}
