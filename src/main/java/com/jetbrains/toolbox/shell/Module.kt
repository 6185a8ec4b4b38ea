/*
 * Koin modules that wire up shell-launcher support, with `shellModule` as the entry point that
 * pulls in the others through nested `includes`. Platform-specific parts are chosen by OS type:
 * how a tool's executable path is found, and which launcher generator writes the scripts.
 * Definitions under the `fleet` qualifier sit beside the unqualified defaults, so two resolvers
 * and two path resolvers of the same type coexist. On Windows only, a bash launcher manager is
 * also registered as a state listener. The central `ShellLaunchersManagerImpl` is built eagerly at
 * startup and receives every registered listener.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.common.platform.OS.Type
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreator
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreatorImpl
import com.jetbrains.toolbox.shell.generator.LinuxCommonLauncherGenerator
import com.jetbrains.toolbox.shell.generator.MacIntellijLauncherGenerator
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsBashLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsIntellijLauncherGenerator
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolver
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolverImpl
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolverImpl
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidatorImpl
import com.jetbrains.toolbox.shell.resolver.ExecutablePathResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolverImpl
import com.jetbrains.toolbox.shell.resolver.MacExecutablePathResolver
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem

import org.koin.core.module.dsl.createdAtStart
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.koin.core.module.dsl.withOptions

/**
 * A `factory` gives a new registrar on each request; `bind` makes it findable under
 * `ExtensionRegistrar`, so lookups by that interface include it.
 */
private val shellSerializersModule = module {
    factory {
        ShellLauncherExtensionRegistrar()
    } bind ExtensionRegistrar::class
}

/**
 * Registered under its concrete type and bound to `ShellEnvironment`, so `get<ShellEnvironment>()`
 * in the directory manager returns this same singleton.
 */
val shellEnvironmentModule = module {
    single<ShellEnvironmentImpl>() {
        ShellEnvironmentImpl(
            fileSystem = get() ,
            os = get() ,
            coroutineScope = get()
        )
    } bind ShellEnvironment::class
}

private val lazyShellModule = module {
    includes(shellSerializersModule, shellEnvironmentModule)

    // One singleton answers lookups for `ShellLauncherConfigurator`, `ToolConfigurator` and
    // `ToolRefreshHandler`, so all three share one instance.
    single<ShellLauncherConfigurator> {
        ShellLauncherConfigurator(
            extensionFactory = get<ShellLaunchersToolExtensionFactory>(),
            availableToolsProvider = get<AvailableToolProvider>()
        )
    } binds arrayOf(
        ToolConfigurator::class,
        ToolRefreshHandler::class
    )

    single<ShellLaunchersDirectoryManager> {
        ShellLaunchersDirectoryManagerImpl(
            osIntegrationManager = get<OSIntegrationManager>(),
            settingsManager = get<SettingsManager>(),
            shellEnvironment = get<ShellEnvironment>(),
            fileSystem = get<FileSystem>(),
            wellKnownPaths = get<WellKnownPaths>(),
            coroutineScope = get<CoroutineScope>()
        )
    }

    single<ShellLauncherNameValidator> {
        ShellLauncherNameValidatorImpl()
    }

    single<ShellLauncherNameResolver> {
        ShellLauncherNameResolverImpl()
    }

    // The value is referenced without a constructor call, so this definition hands out that
    // existing value rather than building a new one.
    single<ShellLauncherDefaultNameResolver> {
        ShellLauncherDefaultNameResolverImpl
    }

    single<InstalledToolProvider> {
        InstalledToolProviderImpl(
            toolManagerProvider = get<ToolManagerProvider>(),
            shellLauncherNameResolver = get<ShellLauncherNameResolver>()
        )
    }

    single<ShellLaunchersToolExtensionFactory> {
        ShellLaunchersToolExtensionFactoryImpl(
            defaultNameResolver = get<ShellLauncherDefaultNameResolver>(),
            toolProvider = get<InstalledToolProvider>()
        )
    }

    // Qualifies the resolvers that locate the Fleet executable
    val fleet = named("fleet")

    // Pairs the unqualified default launcher generator with the Fleet-qualified executable
    // resolver.
    single<ShellLauncherCreator> {
        ShellLauncherCreatorImpl(
            applicationFullNameVersion = Build.applicationFullNameVersion,
            intellijLauncherGenerator = get<ShellLauncherGenerator>(),
            fleetExecutableResolver = get<ExecutableResolver>(fleet),
            fileSystem = get<FileSystem>()
        )
    }

    // Selected from the injected `Type`. On Mac, the plist-aware resolver is used. Elsewhere the
    // tool's `command` is returned as is, and a null command throws `IllegalStateException` with
    // the install directory in the message.
    single<ExecutablePathResolver> {
        if (get<Type>() == Type.Mac) {
            MacExecutablePathResolver(
                get<FileSystem>(),
                get<PlistResolver>(),
            )
        } else {
            ExecutablePathResolver { tool ->
                tool.command ?: error("Tool '${tool.installDir}' has no launch command")
            }
        }
    }

    // Branches on the static `OS.type` rather than an injected `Type`. The `when` covers all three
    // platforms. For example, a Linux install dir `/opt/f` maps to `/opt/f/lib/app/bin/fleet`.
    single<ExecutablePathResolver>(fleet) {
        when (OS.type) {
            Type.Linux -> ExecutablePathResolver { tool ->
                tool.installDir.resolve("lib/app/bin/fleet")
            }
            Type.Mac -> ExecutablePathResolver { tool ->
                tool.installDir.resolve("Contents/app/bin/fleet")
            }
            Type.Windows -> ExecutablePathResolver { tool ->
                tool.installDir.resolve("app/bin/fleet.exe")
            }
        }
    }

    // Default executable resolver; it shares the file system with the Fleet variant below and
    // differs only in the path resolver it wraps.
    single<ExecutableResolver> {
        ExecutableResolverImpl(
            fileSystem = get<FileSystem>(),
            pathResolver = get<ExecutablePathResolver>(),
        )
    }

    // Retrieving this one needs the `fleet` qualifier; an unqualified `get<ExecutableResolver>()`
    // returns the default above.
    single<ExecutableResolver>(fleet) {
        ExecutableResolverImpl(
            fileSystem = get<FileSystem>(),
            pathResolver = get<ExecutablePathResolver>(fleet),
        )
    }

    // Each platform's generator gets the same build name-version string and the default executable
    // resolver, picked by the injected `Type`.
    single<ShellLauncherGenerator> {
        when (get<Type>()) {
            Type.Linux -> LinuxCommonLauncherGenerator(
                applicationFullNameVersion = Build.applicationFullNameVersion,
                resolver = get<ExecutableResolver>(),
            )

            Type.Mac -> MacIntellijLauncherGenerator(
                applicationFullNameVersion = Build.applicationFullNameVersion,
                resolver = get<ExecutableResolver>(),
            )

            Type.Windows -> WindowsIntellijLauncherGenerator(
                applicationFullNameVersion = Build.applicationFullNameVersion,
                resolver = get<ExecutableResolver>(),
            )
        }
    }

    // Evaluated once, when the module is built. On other platforms these definitions are never
    // registered, so nothing that asks for them can be resolved there.
    if (OS.isWindows) {
        single<WindowsBashLauncherGenerator> {
            WindowsBashLauncherGenerator(
                applicationFullNameVersion = Build.applicationFullNameVersion,
                basicExecutableResolver = get<ExecutableResolver>(),
                fleetExecutableResolver = get<ExecutableResolver>(fleet),
            )
        }

        // The `bind` adds this manager to the `ShellLaunchersStateListener` set, which is how
        // `getAll` in `shellModule` finds it on Windows.
        single<WindowsBashLaunchersManager> {
            WindowsBashLaunchersManager(
                launcherGenerator = get<WindowsBashLauncherGenerator>(),
                fileSystem = get(),
            )
        } bind (ShellLaunchersStateListener::class)
    }
}

/**
 * Public entry module; including `lazyShellModule` brings in the serializer and environment
 * modules as well.
 */
val shellModule = module {
    includes(lazyShellModule)

    // `getAll<ShellLaunchersStateListener>()` gathers every definition bound to that type. On
    // Windows this holds the bash launchers manager; on other platforms it holds only whatever
    // other bindings exist.
    single<ShellLaunchersManagerImpl>() {
        ShellLaunchersManagerImpl(
            directoryManager = get<ShellLaunchersDirectoryManager>(),
            toolManager = get<ToolManager>(),
            shellLauncherCreator = get<ShellLauncherCreator>(),
            shellLauncherNameResolver = get<ShellLauncherNameResolver>(),
            toolProvider = get<InstalledToolProvider>(),
            fileSystem = get<FileSystem>(),
            listeners = getAll<ShellLaunchersStateListener>(),
            coroutineScope = get<CoroutineScope>()
        )
    } withOptions {
        // `createdAtStart` builds this singleton when Koin starts, which also builds its
        // dependency chain from the included modules at that point instead of on first use.
        createdAtStart()
    }
}
