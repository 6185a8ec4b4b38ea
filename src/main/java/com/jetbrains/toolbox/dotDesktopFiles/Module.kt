/*
 * Wires the Linux .desktop file support into Koin dependency injection. Every binding sits behind
 * OS.isLinux(), checked when the module is built, so on other systems these modules register
 * nothing. Shell calls are wrapped as named lambdas, letting the accessor and uninstall handler
 * call them as plain functions. The named path singletons are shared by the refresher and
 * uninstall handler, so their qualifier strings must match exactly.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val dotDesktopFilesSerializersModule = module {
  if (OS.isLinux()) {
    // factory, not single, so each lookup builds a fresh registrar, contributed as an
    // ExtensionRegistrar.
    factory {
      DotDesktopFileExtensionRegistrar()
    } bind ExtensionRegistrar::class
  }
}
val dotDesktopAccessorModule = module {
  if (OS.isLinux()) {
    single<() -> Unit>(named("updateIconCache")) {
      // The shell is resolved once, when this singleton is first created, and the returned lambda
      // keeps using that instance.
      val shell = get<ShellEnvironment>()

      return@single {
        shell.updateIconCache()
      }
    }

    single<(Path) -> Unit>(named("updateMimeTypesCacheDb")) {
      val shell = get<ShellEnvironment>()
      return@single { applicationsPath ->
        shell.updateMimeTypesCacheDb(applicationsPath)
      }
    }

    // Resolves the mime-types updater by the qualifier string defined above; a mismatched name
    // fails at resolution time.
    single<DotDesktopAccessor> {
      DotDesktopAccessorImpl(
        get<FileSystem>(),
        updateMimeTypesDb = get(named("updateMimeTypesCacheDb"))
      )
    }
  }
}

val dotDesktopFilesModule = module {
  // Pulling in both modules lets consumers load only this one.
  includes(
    dotDesktopFilesSerializersModule,
    dotDesktopAccessorModule,
  )
  if (OS.isLinux()) {
    single(named("dotDesktopFileCommonPath")) { StandardPaths.applicationsLocationFile }
    // Icons are cached in a dotDesktopIcons subdirectory of the toolbox data location.
    single(named("dotDesktopIconsCachePath")) { get<WellKnownPaths>().toolboxDataLocation.resolve("dotDesktopIcons") }

    // Receives the provider's state rather than the provider itself.
    single {
      DotDesktopFileRefresher(
        availableTools = get<AvailableToolProvider>().state,
        dotDesktopAccessor = get<DotDesktopAccessor>(),
        imageManager = get<ImageManager>(),
        toolScanner = get<LocalToolScanner>(),
        dotDesktopFileCommonPath = get<Path>(named("dotDesktopFileCommonPath")),
        dotDesktopIconsCachePath = get<Path>(named("dotDesktopIconsCachePath")),
        fileSystem = get<FileSystem>()
      )
    } bind ToolRefreshHandler::class

    // Gets both cache-update lambdas and the same two paths the refresher uses.
    single {
      DotDesktopFileUninstallHandler(
        dotDesktopFileCommonPath = get<Path>(named("dotDesktopFileCommonPath")),
        dotDesktopIconsCachePath = get<Path>(named("dotDesktopIconsCachePath")),
        fileSystem = get<FileSystem>(),
        updateIconCache = get(named("updateIconCache")),
        updateMimeTypesDb = get(named("updateMimeTypesCacheDb")),
      )
    } bind ToolUninstallHandler::class

    single {
      DotDesktopFileNameGenerator(
        get<AvailableToolProvider>().state
      )
    } bind ToolConfigurator::class
  }
}
