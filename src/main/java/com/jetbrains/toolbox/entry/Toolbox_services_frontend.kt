/*
 * Builds and starts the frontend dependency container, then runs the window service. A module of
 * singletons supplies the clock, platform details, build number, data and log paths, and the file
 * system. It also supplies a coroutine context whose database kernel is rebased against a backend
 * kernel reached through the given RPC client. Koin is started with frontendModule, this module
 * and any extra modules, and ComposeWindowsService is resolved from the root scope and run.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.getLogsDirectory
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.frontend.frontendModule
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.rhizome.CommonInstructionSet
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.ui.window.ComposeWindowsService

import fleet.kernel.rebase.withRebaseLoop

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.rpc.krpc.client.KrpcClient
import kotlinx.rpc.withService

import okio.FileSystem
import okio.Path

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * Returns the started application only after ComposeWindowsService has been resolved and its run()
 * has returned.
 */
fun createToolboxApplication(
    commandLine: CommandLine,
    rpcClient: KrpcClient,
    additionalKoinModules: List<Module> = emptyList()
): KoinApplication {
    Logger.info("Command line: $commandLine, pid: ${OS.PID}")
    val appModule = module {
        single<Clock> {
            Clock.System
        }
        single<com.jetbrains.toolbox.common.platform.OS.Type> {
            com.jetbrains.toolbox.common.platform.OS.type
        }
        single<CpuArch> {
            Platform.cpuArch
        }
        single<BuildNumber> {
            Build.buildNumber
        }
        single<WellKnownPaths> {
            StandardPaths
        }
        // Frontend files sit under the shared data location with front in their names, such as
        // rhizome-front and .appState.front.json.
        single<Path>(named("rhizome")) {
            get<WellKnownPaths>().toolboxDataLocation.resolve("rhizome-front")
        }
        single<Path>(named("applicationState")) {
            get<WellKnownPaths>().toolboxDataLocation.resolve(".appState.front.json")
        }
        single<Path>(named("log")) {
            getLogsDirectory().resolve("toolbox-frontend.latest.log")
        }
        single<Path>(named("log-dir")) {
            getLogsDirectory()
        }
        single<String>(qualifier = named("log-prefix")) {
            "toolbox-frontend"
        }
        single<FileSystem> {
            FileSystem.SYSTEM
        }
        // Created on first resolution. It takes the raw-qualified CoroutineScope, every registered
        // EntityType binding and the rhizome path. It then initializes a client kernel whose extra
        // block runs inside a rebase loop on a ToolboxRemoteKernel.
        single<CoroutineContext>(qualifier = named("rhizome")) {
            val kernelScope = get<CoroutineScope>(qualifier = named("raw"))
            val entityTypes = getAll<EntityType<*>>()
            val dbPath = get<Path>(qualifier = named("rhizome"))
            initializeKernel(
                scope = kernelScope,
                client = true,
                entityTypes = entityTypes,
                configPath = dbPath,
                filesystem = get(),
                extraBlock = { block ->
                    // The frontend kernel is rebased against the backend kernel exposed over RPC
                    val internalKernel = rpcClient.withService<ToolboxRhizomeRemoteKernelRpc>()
                    val kernel = ToolboxRemoteKernel(internalKernel, this)
                    kernel.withRebaseLoop(
                        functions = CommonInstructionSet,
                        throwOnCaughtExceptions = true,
                        block = block
                    )
                }
            )
        }
        // Adds the rhizome context to the raw one, so the rhizome elements replace raw elements
        // with the same key. Resolving this context also starts the kernel.
        single<CoroutineContext> {
            get<CoroutineContext>(named("raw")) + get<CoroutineContext>(named("rhizome"))
        }
        // Scopes resolved without a qualifier run on the combined raw-plus-rhizome context.
        single<CoroutineScope> {
            CoroutineScope(get<CoroutineContext>())
        }
    }
    // The raw-qualified context and scope must come from frontendModule or additionalKoinModules.
    return startKoin {
        modules(frontendModule, appModule, *additionalKoinModules.toTypedArray())
    }.also {
        val scopeRegistry = it.koin.scopeRegistry
        val rootScope = scopeRegistry.rootScope
        // Resolving the service here pulls in its dependencies, which can include the kernel
        // context.
        val composeWindowsService = rootScope.get<ComposeWindowsService>()
        composeWindowsService.run()
    }
}
