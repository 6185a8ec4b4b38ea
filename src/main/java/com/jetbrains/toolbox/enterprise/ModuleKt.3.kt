/*
 * Builds the enterprise services of the application from a Koin Scope, one private factory
 * function per service type. Each function resolves its constructor arguments with scope.get and
 * returns a new instance, often typed as an interface so callers see only the abstraction. Several
 * results feed one another through the same scope: VSCodeConfigurator goes into
 * EnterpriseToolConfigurationStepsFactory, which goes into EnterpriseToolsReconfigurator, together
 * with EnterpriseIntelliJToolLoadedPluginsClient. Every requested type must already be registered
 * in the scope when a function runs, or Koin fails the resolution with an exception.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.VSCodeConfigurator
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginVerifier
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Returns the implementation behind the JoinTbeCommandHandler interface, backed only by the
 * EnterpriseInvitationManager resolved from the scope.
 */
private fun createJoinTbeCommandHandler(scope: Scope, parametersHolder: ParametersHolder): JoinTbeCommandHandler {
    return JoinTbeCommandHandlerImpl(
        scope.get(EnterpriseInvitationManager::class),
    )
}

/**
 * Wires the Code With Me join handler with the account, UI state, join service and download
 * manager from the scope, and exposes it as the JoinCwmInTbeCommandHandler interface.
 */
private fun createJoinCwmInTbeCommandHandler(scope: Scope, parametersHolder: ParametersHolder): JoinCwmInTbeCommandHandler {
    return JoinCwmInTbeCommandHandlerImpl(
        scope.get(AccountManager::class),
        scope.get(UIGlobalState::class),
        scope.get(CodeWithMeJoinService::class),
        scope.get(DownloadManager::class),
    )
}

/**
 * Unlike the handler above, the public join handler receives only the CodeWithMeJoinService, with
 * no account manager or UI state.
 */
private fun createJoinPublicCwmCommandHandler(scope: Scope, parametersHolder: ParametersHolder): JoinPublicCwmCommandHandler {
    return JoinPublicCwmCommandHandlerImpl(
        scope.get(CodeWithMeJoinService::class),
    )
}

/**
 * Combines file system access, well-known paths, the enterprise config and the executable path
 * provider into one VSCodeConfigurator; the steps factory below resolves this instance from the
 * scope.
 */
private fun createVSCodeConfigurator(scope: Scope, parametersHolder: ParametersHolder): VSCodeConfigurator {
    return VSCodeConfigurator(
        scope.get(FileSystem::class),
        scope.get(WellKnownPaths::class),
        scope.get(EnterpriseConfigManager::class),
        scope.get(ExecutablePathProvider::class)
    )
}

private fun createEnterpriseToolConfigurationStepsFactory(scope: Scope, parametersHolder: ParametersHolder): EnterpriseToolConfigurationStepsFactory {
    // getAll gathers every registered ToolDisabledPluginsManager into a list, so the factory sees
    // all of them; if none are registered, the list is empty rather than resolution failing.
    return EnterpriseToolConfigurationStepsFactory(
        scope.get(FileSystem::class),
        scope.getAll(ToolDisabledPluginsManager::class),
        scope.get(EnterpriseVmOptionsManager::class),
        scope.get(EnterpriseConfigManager::class),
        scope.get(EnterpriseRequiredPluginsManager::class),
        scope.get(VSCodeConfigurator::class)
    )
}

/**
 * Receives the steps factory, the change calculators and the loaded-plugins client built elsewhere
 * in this code, so those definitions must resolve in the same scope before this runs.
 */
private fun createEnterpriseToolsReconfigurator(scope: Scope, parametersHolder: ParametersHolder): EnterpriseToolsReconfigurator {
    return EnterpriseToolsReconfigurator(
        scope.get(ToolManager::class),
        scope.get(LaunchRestrictionManager::class),
        scope.get(EnterpriseToolConfigurationStepsFactory::class),
        scope.get(EnterpriseToolTerminatorFactory::class),
        scope.get(EnterpriseDisabledPluginsChangesCalculator::class),
        scope.get(EnterpriseVmOptionsChangesCalculator::class),
        scope.get(EnterpriseRequiredPluginsManager::class),
        scope.get(EnterpriseConfigManager::class),
        scope.get(EnterpriseIntelliJToolLoadedPluginsClient::class),
        scope.get(ToolRunningStatusChecker::class)
    )
}

private fun createEnterprisePluginSubscriptionsImporter(
    scope: Scope,
    parametersHolder: ParametersHolder
): EnterprisePluginSubscriptionsImporter {
    // Passes the file system and the path resolver together with EnterpriseConfigManager, so the
    // importer reads subscription files from locations the resolver chooses.
    return EnterprisePluginSubscriptionsImporter(scope.get(FileSystem::class),
        scope.get(EnterprisePluginSubscriptionsPathResolver::class),
        scope.get(EnterpriseConfigManager::class)
    )
}

private fun createEnterpriseLicenseLimitStatusManager(
    scope: Scope,
    parametersHolder: ParametersHolder
): EnterpriseLicenseLimitStatusManager {
    // Needs nothing from the scope, so each call yields a fresh instance with default state.
    return EnterpriseLicenseLimitStatusManager()
}

private fun createEnterpriseServerReachabilityChecker(
    scope: Scope,
    parametersHolder: ParametersHolder
): EnterpriseServerReachabilityChecker {
    // Hides EnterpriseServerReachabilityCheckerImpl behind its interface and reaches the server
    // through the shared DownloadManager.
    return EnterpriseServerReachabilityCheckerImpl(scope.get(DownloadManager::class))
}

private fun createEnterpriseFleetInfoFileEditor(scope: Scope, parametersHolder: ParametersHolder): EnterpriseFleetInfoFileEditor {
    // The named("fleetInfo") qualifier selects the one Path binding registered under that name,
    // which keeps it apart from other Path bindings in the scope.
    return EnterpriseFleetInfoFileEditor(scope.get(FileSystem::class),
        scope.get(Path::class, named("fleetInfo")),)
}

private fun createIntelliJPluginVerifier(
    scope: Scope,
    parametersHolder: ParametersHolder
): IntelliJPluginVerifier {
    // Registers EnterprisePluginVerifier under the general IntelliJPluginVerifier type, so code
    // that asks for that type gets the enterprise verifier, which uses the feed and the enterprise
    // config.
    return EnterprisePluginVerifier(
        scope.get(FileSystem::class),
        scope.get(FeedProvider::class),
        scope.get(EnterpriseConfigManager::class)
    )
}

private fun createEnterpriseIntelliJToolLoadedPluginsClient(
    scope: Scope,
    parametersHolder: ParametersHolder
): EnterpriseIntelliJToolLoadedPluginsClient {
    // Uses the local address provider and HTTP connector to reach the running IDE and the
    // running-status checker to tell whether it runs; the same client is passed into
    // EnterpriseToolsReconfigurator.
    return EnterpriseIntelliJToolLoadedPluginsClient(scope.get(IntelliJLocalAddressInfoProvider::class),
        scope.get(HttpUtilsConnector::class),
        scope.get(ToolRunningStatusChecker::class))
}
