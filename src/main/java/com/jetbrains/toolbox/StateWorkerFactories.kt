/*
 * Builds each tool-lifecycle state worker from the dependency-injection scope it is called in.
 * Every factory takes the scope and a parameter holder, resolves the collaborators that worker's
 * constructor needs, and returns a new instance. Single dependencies come from get, which throws
 * when no definition of that type is registered. Lists come from getAll, which gathers every
 * registered definition of that type. Nothing is cached here, so each call yields a new worker
 * wired to whatever the scope provides at that moment.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.SelfUpdatePendingStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Factory functions that build the state workers, each one pulling its own
// collaborators out of the dependency scope.

internal fun createBackupVerificationStateWorker(
    scope: Scope,
    params: ParametersHolder
): BackupVerificationStateWorker {
    // Needs only the file system, so resolution can fail only when no FileSystem definition is
    // registered.
    return BackupVerificationStateWorker(
        fileSystem = scope.get<FileSystem>()
    )
}

internal fun createUnpackStateWorker(
    scope: Scope,
    params: ParametersHolder
): UnpackStateWorker {
    // packageExtractors receives every registered PackageExtractor. If none are registered, the
    // list is empty rather than an error.
    return UnpackStateWorker(
        fileSystem = scope.get<FileSystem>(),
        packageExtractors = scope.getAll<PackageExtractor>(),
        fileUtils = scope.get<FileUtils>()
    )
}

internal fun createPatchingStateWorker(
    scope: Scope,
    params: ParametersHolder
): PatchingStateWorker {
    // All three collaborators are required, and a missing definition makes this factory throw
    // before any worker exists.
    return PatchingStateWorker(
        fileSystem = scope.get<FileSystem>(),
        fileUtils = scope.get<FileUtils>(),
        shellEnvironment = scope.get<ShellEnvironment>()
    )
}

internal fun createInstallingStateWorker(
    scope: Scope,
    params: ParametersHolder
): InstallingStateWorker {
    // settings is read from SettingsManager at this point, so the worker receives that property's
    // value rather than the manager itself. installers holds every registered ToolInstaller, and
    // the list is empty if none exist.
    return InstallingStateWorker(
        toolUninstaller = scope.get<ToolUninstaller>(),
        localToolScanner = scope.get<LocalToolScanner>(),
        toolInstanceHelper = scope.get<ToolInstanceHelper>(),
        installers = scope.getAll<ToolInstaller>(),
        fileSystem = scope.get<FileSystem>(),
        clock = scope.get<Clock>(),
        os = scope.get<OS.Type>(),
        settings = scope.get<SettingsManager>().settings,
        buildMapper = scope.get<BuildMapper>(),
        trackerFactory = scope.get<InstallationProgressTracker.Factory>()
    )
}

internal fun createSelfUpdateStateWorker(
    scope: Scope,
    params: ParametersHolder
): SelfUpdateStateWorker {
    // PlistResolver is looked up with getOrNull, so the worker must cope with a null resolver when
    // the scope has no such definition. Every other dependency here is required.
    return SelfUpdateStateWorker(
        commandLine = scope.get<CommandLine>(),
        fileSystem = scope.get<FileSystem>(),
        processLauncher = scope.get<ProcessLauncher>(),
        windowManager = scope.get<WindowManager>(),
        os = scope.get<OS.Type>(),
        exitTrigger = scope.get<ExitTrigger>(),
        osIntegrationManager = scope.get<OSIntegrationManager>(),
        plistResolver = scope.getOrNull<PlistResolver>()
    )
}

internal fun createSelfUpdatePendingStateWorker(
    scope: Scope,
    params: ParametersHolder
): SelfUpdatePendingStateWorker {
    // All three dependencies are resolved by type and required, so a missing scheduler, inhibitor
    // or background state stops construction.
    return SelfUpdatePendingStateWorker(
        backgroundTaskScheduler = scope.get<BackgroundTaskScheduler>(),
        applicationRestartInhibitor = scope.get<AppRestartInhibitor>(),
        backgroundState = scope.get<ApplicationBackgroundState>()
    )
}

internal fun createConfiguringAfterInstallStateWorker(
    scope: Scope,
    params: ParametersHolder
): ConfiguringAfterInstallStateWorker {
    // Only configurators that also implement ToolInstallConfigurator are kept. From [A
    // install-only, B update-only, C both], the worker gets [A, C].
    return ConfiguringAfterInstallStateWorker(
        configurators = scope.getAll<ToolConfigurator>()
            .filterIsInstance<ToolInstallConfigurator>()
    )
}

internal fun createConfiguringAfterUpdateStateWorker(
    scope: Scope,
    params: ParametersHolder
): ConfiguringAfterUpdateStateWorker {
    // Uses the same source list as the install variant, but filters on ToolUpdateConfigurator.
    // From [A install-only, B update-only, C both], this worker gets [B, C], so a configurator
    // implementing both interfaces is handed to both workers.
    return ConfiguringAfterUpdateStateWorker(
        configurators = scope.getAll<ToolConfigurator>()
            .filterIsInstance<ToolUpdateConfigurator>()
    )
}

internal fun createUpdatePendingStateWorker(
    scope: Scope,
    params: ParametersHolder
): UpdatePendingStateWorker {
    // Resolves the same ToolUninstaller type the installing worker uses, plus a required
    // ProcessRunner passed as processes.
    return UpdatePendingStateWorker(
        toolUninstaller = scope.get<ToolUninstaller>(),
        processes = scope.get<ProcessRunner>()
    )
}

internal fun createRefreshingPendingUpdateStateWorker(
    scope: Scope,
    params: ParametersHolder
): RefreshingPendingUpdateStateWorker {
    // The single ChangeOptionsCalculator is the worker's only collaborator.
    return RefreshingPendingUpdateStateWorker(
        changeOptionsCalculator = scope.get<ChangeOptionsCalculator>()
    )
}

internal fun createCancellingPendingUpdateStateWorker(
    scope: Scope,
    params: ParametersHolder
): CancellingPendingUpdateStateWorker {
    // Like backup verification, this needs only the file system from the scope.
    return CancellingPendingUpdateStateWorker(
        fileSystem = scope.get<FileSystem>()
    )
}

internal fun createApplyingConfiguratorStateWorker(
    scope: Scope,
    params: ParametersHolder
): ApplyingConfiguratorStateWorker {
    // Takes no collaborators, so nothing is resolved from the scope and this factory cannot fail
    // on a missing definition.
    return ApplyingConfiguratorStateWorker()
}

internal fun createResettingSettingsStateWorker(
    scope: Scope,
    params: ParametersHolder
): ResettingSettingsStateWorker {
    // Every registered ResetToolSettingsHandler is passed along, and the list is empty when none
    // are registered.
    return ResettingSettingsStateWorker(
        handlers = scope.getAll<ResetToolSettingsHandler>()
    )
}
