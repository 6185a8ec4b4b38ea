package com.jetbrains.toolbox.entry

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StandardPathsBase
import com.jetbrains.toolbox.getLogsDirectory
import com.jetbrains.toolbox.machineId
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.osIntegrationManagerModule
import com.jetbrains.toolbox.accounts.keychainModule
import com.jetbrains.toolbox.agentNetworkApiUtils.agentNetworkApiUtilsModule
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.devcontainers.devcontainersModule
import com.jetbrains.toolbox.devcontainers.dummyDevcontainersModule
import com.jetbrains.toolbox.docker.dockerModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopAccessorModule
import com.jetbrains.toolbox.ea.eaModule
import com.jetbrains.toolbox.ea.eaModuleWithDummySubmitter
import com.jetbrains.toolbox.enterprise.TbeConfigType
import com.jetbrains.toolbox.extension.extensionIntegrationModule
import com.jetbrains.toolbox.gateway.coreGatewayModule
import com.jetbrains.toolbox.gateway.dummyGatewayModule
import com.jetbrains.toolbox.gateway.gatewayModule
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.processRunnerModule
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.rpc.rpcClientModule
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.shell.shellEnvironmentModule
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tbe.test.access.tbeTestAccess
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.services.PopupWindowServiceHandler
import com.jetbrains.toolbox.webserver.getWebserverModule

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path

import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

object ToolboxContainerCreator {
    /**
     * Builds a reduced container with only OS integration, keychain, process running, settings and
     * shell environment, and returns it already started. It has no exception handler or rhizome
     * kernel in its coroutine context, so the caller must stopKoin before starting another
     * container.
     */
    fun createToolboxInstallModeContainer(bootstrapModule: Module, commandLine: CommandLine): Koin {
        val selfUpdateInstallationModeModule = module {
            includes(bootstrapModule)

            includes(
                dotDesktopAccessorModule,
                keychainModule,
                osIntegrationManagerModule,
                processRunnerModule,
                settingsModule,
                shellEnvironmentModule,
            )

            // SupervisorJob keeps one failing child coroutine from cancelling its siblings or the
            // whole scope.
            single<CoroutineContext> {
                SupervisorJob() + Dispatchers.IO + CoroutineName("Global Toolbox Context")
            }

            single<CoroutineScope> { CoroutineScope(get<CoroutineContext>()) }

            // These log and storage registrations repeat the ones in the full container, so
            // changes to either should be made in both.
            single<Path>(named("log")) { getLogsDirectory().resolve("toolbox.latest.log") }

            single<Path>(named("log-dir")) { getLogsDirectory() }

            single<String>(named("log-prefix")) { "toolbox" }

            // WellKnownPaths is resolved lazily from the bootstrap module or an included module
            // when the path is first requested.
            single<Path>(named("storage")) { get<WellKnownPaths>().toolboxDataLocation.resolve(".storage.json") }

            single<CommandLine> { commandLine }

            single<OS.Type> { OS.type }
        }

        return startKoin {
            modules(selfUpdateInstallationModeModule)
        }.koin
    }

    fun createFullToolboxContainer(
        bootstrap: Module,
        commandLine: CommandLine,
        pluginApiClassLoader: ClassLoader,
        additionalKoinModules: List<Module>,
        submitExceptionsToAnalyzer: Boolean,
    ): Koin {
        val appModule = module {
            includes(bootstrap)

            // EAP builds keep their acceptance under separate keys and a separate agreement file,
            // so accepting one agreement does not count as accepting the other.
            single<EuaConfig> {
                if (Build.isEAP) EuaConfig(
                    "ij_euaeap_accepted_version",
                    "JetBrains.Accepted.euaEap",
                    "euaEap.html",
                    true,
                )
                else EuaConfig(
                    "eua_accepted_version",
                    "JetBrains.Accepted.eua",
                    "eua.html",
                    false,
                )
            }

            // The "raw" context takes its CoroutineExceptionHandler from another loaded module, so
            // a handler must be registered or resolving this context fails.
            single<CoroutineContext>(named("raw")) {
                SupervisorJob() + Dispatchers.IO + get<CoroutineExceptionHandler>() + CoroutineName("Global Toolbox Context")
            }
            single<CoroutineScope>(named("raw")) {
                CoroutineScope(get<CoroutineContext>(named("raw")))
            }

            // initializeKernel receives the raw scope and every EntityType registered across all
            // loaded modules. The getAll call runs on first resolution, so every module
            // contributing entity types must be in this container.
            single<CoroutineContext>(named("rhizome")) {
                initializeKernel(
                    get<CoroutineScope>(named("raw")),
                    false,
                    getAll<EntityType<*>>(),
                    get<Path>(named("rhizome")),
                    get<FileSystem>()
                )
            }
            // The default context is raw plus rhizome; with CoroutineContext plus, any element
            // keyed the same in the kernel context, such as a Job or dispatcher, replaces the raw
            // one. Coroutines launched from the default scope therefore carry the kernel's
            // elements.
            single<CoroutineContext> { get<CoroutineContext>(named("raw")) + get<CoroutineContext>(named("rhizome")) }
            single<CoroutineScope> { CoroutineScope(get<CoroutineContext>()) }

            single<Clock> { Clock.System }

            single<OS.Type> { OS.type }
            single<CpuArch> { Platform.cpuArch }

            single<BuildNumber> { Build.buildNumber }

            single<Path>(named("rhizome")) { get<WellKnownPaths>().toolboxDataLocation.resolve("rhizome") }

            single<Path>(named("storage")) { get<WellKnownPaths>().toolboxDataLocation.resolve(".storage.json") }

            single<Path>(named("applicationState")) { get<WellKnownPaths>().toolboxDataLocation.resolve(".appState.json") }

            single<Path>(named("accounts")) { get<WellKnownPaths>().toolboxDataLocation.resolve("accounts.json") }

            single<Path>(named("log")) { getLogsDirectory().resolve("toolbox.latest.log") }

            single<Path>(named("log-dir")) { getLogsDirectory() }

            single<String>(named("log-prefix")) { "toolbox" }

            single<Path>(named("cacerts")) { get<WellKnownPaths>().toolboxDataLocation.resolve("cacerts") }

            single<Path>(named("imageCache")) { get<WellKnownPaths>().toolboxCacheLocation.resolve("icons.txt") }

            single<Path>(named("imageCacheDir")) { get<WellKnownPaths>().toolboxDataLocation }

            single<Path>(named("chatsDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("chats") }

            single<Path>(named("mcpConfig")) { get<WellKnownPaths>().toolboxDataLocation.resolve("mcp.json") }

            single<Path>(named("channelDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("channels") }

            // Unlike its neighbours, this path is built from a fresh StandardPathsBase rather than
            // the injected WellKnownPaths, so a bootstrap module that substitutes WellKnownPaths
            // does not move it.
            single<Path>(named("preinstalledChannelDirectory")) { StandardPathsBase("Toolbox").toolboxDataLocation.resolve("preinstalled") }

            single<Path>(named("internalToolsDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("internal-tools") }

            single<Path>(named("pluginDataDirectory")) { StandardPaths.pluginDataPath }

            single<Path>(named("portsDirectory")) { get<WellKnownPaths>().toolboxCacheLocation.resolve("ports") }

            // The TbeConfigType values serve directly as qualifiers: the user file lives under the
            // data location and the admin file under the system data location, with the same file
            // name.
            single<Path>(TbeConfigType.USER) { get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise-config.json") }

            single<Path>(TbeConfigType.ADMIN) { get<WellKnownPaths>().toolboxSystemDataLocation.resolve("enterprise-config.json") }

            // Each identifier is computed once on first request and then cached by the single
            // definition.
            single<String>(named("userId")) { userIdOnMachine() }
            single<String>(named("machineId")) { machineId() }

            single<CommandLine> { commandLine }

            single<EnvironmentStateColorPalette> {
                EnvironmentStateColorPaletteImpl
            }

            // The when covers every OS.Type with no else branch, so adding a platform makes this
            // fail to compile until it is handled. Windows and Mac use the fully qualified
            // com.jetbrains.toolbox.OS to avoid a clash with the imported common.platform.OS. On
            // Linux, OSIntegrationManager is looked up inside the lambda, each time the path is
            // asked for.
            single<ExecutablePathProvider> {
                val os = get<OS.Type>()
                when (os) {
                    OS.Type.Windows, OS.Type.Mac -> ExecutablePathProvider { com.jetbrains.toolbox.OS.getApplicationExecutable(os).toString() }
                    OS.Type.Linux -> ExecutablePathProvider { get<OSIntegrationManager>().applicationExecutable.toString() }
                }
            }

            // The path-like qualifier names this handler, and the bind also makes it resolvable as
            // a StationServiceRequestHandler.
            single<PopupWindowServiceHandler>(named("/test/station/projectPopup")) {
                PopupWindowServiceHandler(
                    get<PopupWindows>(),
                    get<ToolManager>(),
                    get<DiscoveryService>(),
                )
            } bind StationServiceRequestHandler::class

            // BackgroundStateImpl receives the Koin scope itself so it can resolve its own
            // dependencies.
            single<BackgroundStateImpl> { BackgroundStateImpl(this) } bind ApplicationBackgroundState::class

            single<ClassLoader>(qualifier = named("plugin-api-classloader")) { pluginApiClassLoader }
        }

        // Settings must be read before startKoin below, because getSettings uses the global Koin
        // context and stops it when done. If reading fails, the exception propagates and no full
        // container is created.
        val selfSettings = getSettings(bootstrap)

        return startKoin {
            logger(KoinLogger())
            // listOfNotNull drops the null from takeIf when browser integration is off, and the
            // spread arrays insert either real or dummy modules. For example, gateway on with
            // devcontainers off yields gatewayModule, agentNetworkApiUtilsModule, rpcClientModule
            // and dummyDevcontainersModule. Devcontainer modules load only when gateway is also
            // enabled.
            modules(
                listOfNotNull(
                    appModule,
                    if (submitExceptionsToAnalyzer) eaModule else eaModuleWithDummySubmitter,
                    mainModule,
                    coreGatewayModule,
                    extensionIntegrationModule.takeIf { selfSettings.internal.browserIntegration },
                    *if (selfSettings.internal.gateway) arrayOf(
                        gatewayModule,
                        agentNetworkApiUtilsModule,
                        rpcClientModule,
                    ) else arrayOf(
                        dummyGatewayModule
                    ),
                    *if (selfSettings.internal.gateway && selfSettings.internal.enableDevcontainersIntegration) arrayOf(
                        devcontainersModule,
                        dockerModule,
                    ) else arrayOf(
                        dummyDevcontainersModule
                    ),
                )
                        + additionalKoinModules
                        + tbeTestAccess
                        + getWebserverModule()
            )
        }.koin.also { koin ->
            // The silent-install flags: an agreement version is stored as an acceptance is (it counts only when it
            // covers the version asked), onboarding is finished, statistics are allowed, the tools' auto-update is set.
            commandLine.euaVersionAccepted?.let { version ->
                koin.get<EndUserAgreementManager>().run { if (BuildNumber(lastAccepted) < version) lastAccepted = version.value }
            }
            // The storage StateFlow update applies the copy atomically, so concurrent writers do
            // not lose each other's changes.
            if (commandLine.isOnboardingFinished) koin.get<StorageManager>().storage.update { it.copy(onboarding = Onboarding.finished) }
            // The flag can only switch statistics on; without it the stored setting is left as it
            // was.
            if (commandLine.isStatisticsAllowed) koin.get<SettingsManager>().updateSettings { it.copy(statistics = it.statistics.copy(enabled = true)) }
            // A null autoUpdate leaves the tools setting unchanged, while true or false overwrites
            // it.
            commandLine.autoUpdate?.let { auto -> koin.get<SettingsManager>().updateSettings { it.copy(tools = it.tools.copy(updateAllAutomatically = auto)) } }
        }
    }

    /**
     * Starts a throwaway global container just large enough to resolve SettingsStorage, and
     * returns the settings it reads.
     */
    private fun getSettings(boostrapModule: Module): SelfSettings {
        val koin: Koin
        try {
            koin = startKoin {
                modules(settingsModule, boostrapModule)
            }.koin
            // The root scope resolves SettingsStorage from the settings and bootstrap modules of
            // this temporary container.
            return koin.scopeRegistry.rootScope.get<SettingsStorage>().readSettings()
        } catch (e: Throwable) {
            // The error is logged and then rethrown so the caller does not continue without
            // settings.
            Logger.error(e, "Failed to read settings")
            throw e
        } finally {
            // stopKoin runs on success and on failure alike, freeing the global context; without
            // it, the next startKoin would find a container already started.
            stopKoin()
        }
    }
}
