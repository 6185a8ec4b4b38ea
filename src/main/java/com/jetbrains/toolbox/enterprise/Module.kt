/*
 * Builds enterprise services from a Koin scope. Each private creator has the
 * Scope.(ParametersHolder) -> T shape that Koin uses for a definition, ignores its parameters, and
 * fills every constructor argument from the same scope. get() resolves one binding and getAll()
 * resolves every binding of a type. All of this happens when a creator runs, and the creator fails
 * then if a binding it asks for with get() is absent. Two creators state their return type
 * explicitly, so the scope sees that declared type rather than the class actually constructed.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// koin creators for enterprise components
private fun Scope.createEnterpriseIntelliJAuthManager(it: ParametersHolder): EnterpriseIntelliJAuthManager = EnterpriseIntelliJAuthManagerImpl(
	accountManager = get(),
	configManager = get(),
	downloadManager = get(),
	settingsManager = get(),
	enterpriseConfigManager = get(),
	responseManager = get(),
	customHeaderContributors = getAll(),
	clock = get(),
)

private fun Scope.createEnterpriseResetSettingsHandler(it: ParametersHolder) = EnterpriseResetSettingsHandler(
	enterprisePluginsManager = get(),
	enterpriseToolConfigurator = get(),
	enterprisePluginSubscriptionsCleaner = get(),
)

private fun Scope.createEnterpriseCustomHeaderContributor(it: ParametersHolder) = EnterpriseCustomHeaderContributor(
	configProvider = get()
)

private fun Scope.createEnterprisePredefinedVmOptionsProvider(it: ParametersHolder) = EnterprisePredefinedVmOptionsProvider(
	executablePathProvider = get(),
)

/**
 * This calculator and the manager below both take a vmOptionsManager and a
 * predefinedVmOptionsProvider from the scope; only the calculator also takes a preprocessor.
 */
private fun Scope.createEnterpriseVmOptionsChangesCalculator(it: ParametersHolder) = EnterpriseVmOptionsChangesCalculator(
	vmOptionsManager = get(),
	predefinedVmOptionsProvider = get(),
	preprocessor = get()
)

private fun Scope.createEnterpriseVmOptionsManager(it: ParametersHolder) = EnterpriseVmOptionsManager(
	vmOptionsManager = get(),
	predefinedVmOptionsProvider = get()
)

/**
 * getAll() yields a list that is empty when nothing of that type is bound, so the calculator can
 * be built with no disabled-plugin managers at all.
 */
private fun Scope.createEnterpriseDisabledPluginsChangesCalculator(it: ParametersHolder) = EnterpriseDisabledPluginsChangesCalculator(
	disabledPluginsManagers = getAll(),
)

private fun Scope.createEnterpriseDisabledPluginsManager(it: ParametersHolder) = EnterpriseDisabledPluginsManager(
	disabledPluginsManagers = getAll(),
)

private fun Scope.createEnterprisePluginChannelDetector(it: ParametersHolder): EnterprisePluginChannelDetector = EnterprisePluginChannelDetectorImpl(
	fileSystem = get(),
	enterprisePluginSubscriptionsPathResolver = get(),
)

/**
 * Needs six bindings, among them a batch loader and a channel detector of the kinds built by the
 * creators below and above.
 */
private fun Scope.createEnterpriseRequiredPluginsManager(it: ParametersHolder) =
	EnterpriseRequiredPluginsManager(
		fileSystem = get(),
		intellijDirectoriesPathResolver = get(),
		intellijPluginVersionDetector = get(),
		enterprisePluginsBatchLoader = get(),
		enterprisePluginInstaller = get(),
		enterprisePluginChannelDetector = get()
	)

/**
 * pluginDownloaders keeps a fixed order, with the "enterprise" qualified downloader first and the
 * "vscode" one second. Each lookup needs a binding registered under exactly that qualifier.
 */
private fun Scope.createEnterprisePluginsBatchLoader(it: ParametersHolder) =
	EnterprisePluginsBatchLoader(
		availableToolProvider = get(),
		enterpriseConfigManager = get(),
		enterprisePluginETagProvider = get(),
		enterprisePluginDownloadUrlResolver = get(),
		pluginDownloaders = listOf(get(named("enterprise")), get(named("vscode"))),
		enterprisePluginETagFetcher = get()
	)
