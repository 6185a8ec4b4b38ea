/*
 * Builds the core services for a Koin dependency scope, one factory function per service. Each
 * function resolves its dependencies from the given scope and ignores the parameters holder. Two
 * factories do more than wire constructors: the applications refresher gets a step list in a fixed
 * order, and the serializers module assembles polymorphic serialization rules from every
 * registered extension registrar.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.window.WindowManagerImpl
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The steps provider is a lambda, so the steps are looked up in the scope each time it is invoked.
 * first throws if no step has the FEED id. The filter removes every step with that id, so a second
 * FEED step never runs.
 */
internal fun createApplicationsRefresher(scope: Scope, params: ParametersHolder): ApplicationsRefresher {
  return ApplicationsRefresherImpl(
    storageManager = scope.get(),
    timeProvider = scope.get(),
    stepsProvider = {
      val allSteps = scope.getAll<ApplicationsRefreshStep>()
      // The feed step always runs first, followed by every other step.
      val feed = allSteps.first { it.refreshStepId == ApplicationsRefreshStepId.FEED }
      listOf(feed) + allSteps.filterNot { it.refreshStepId == feed.refreshStepId }
    },
    coroutineScope = scope.get(),
    idesMetrics = scope.get()
  )
}

internal fun createCacheManagerFactory(scope: Scope, params: ParametersHolder): CacheManagerFactory {
  return CacheManagerFactoryImpl(fileSystem = scope.get(), imageManager = scope.get(), wellKnownPaths = scope.get(), coroutineScope = scope.get())
}

internal fun createFileUtils(scope: Scope, params: ParametersHolder): FileUtils {
  // Temporary files go in a "temp" folder inside the Toolbox cache location.
  return FileUtilsImpl(tempDirectory = scope.get<WellKnownPaths>().toolboxCacheLocation.resolve("temp"), fileSystem = scope.get(), coroutineScope = scope.get())
}

internal fun createStorageUtils(scope: Scope, params: ParametersHolder): StorageUtils {
  return StorageUtilsImpl()
}

internal fun createUiGlobalStateManager(scope: Scope, params: ParametersHolder): UIGlobalStateManager {
  return UIGlobalStateManager()
}

internal fun createWindowManager(scope: Scope, params: ParametersHolder): WindowManagerImpl {
  return WindowManagerImpl(analytics = scope.get(), uiGlobalState = scope.get())
}

internal fun createHostResolver(scope: Scope, params: ParametersHolder): HostResolver {
  return HostResolver()
}

internal fun createDataloreServiceGenerator(scope: Scope, params: ParametersHolder): DataloreServiceGeneratorImpl {
  // Both arguments are resolved by their declared constructor parameter types.
  return DataloreServiceGeneratorImpl(scope.get(), scope.get())
}

internal fun createSerializersModule(scope: Scope, params: ParametersHolder): SerializersModule {
  return SerializersModule {
    // Registrars are collected once, when this module is built, and each adds its own subclasses
    // below.
    val extensionRegistrars = scope.getAll<ExtensionRegistrar>()

    polymorphic(ChannelExtension::class) {
      extensionRegistrars.forEach {
        it.registerChannelSerializer(this)
      }
      // A type name that no registrar added falls back to the strategy registered under the
      // DefaultDeserializer.Extension name.
      defaultDeserializer {
        scope.get<DeserializationStrategy<ChannelExtension>>(named(DefaultDeserializer.Extension))
      }
    }

    polymorphic(ToolExtension::class) {
      extensionRegistrars.forEach {
        it.registerToolSerializer(this)
      }
      defaultDeserializer {
        scope.get<DeserializationStrategy<ToolExtension>>(named(DefaultDeserializer.Extension))
      }
    }

    // ToolUpdate has a fixed set of two subclasses and no default deserializer, so any other type
    // name fails to decode.
    polymorphic(ToolUpdate::class) {
      subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
      subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
    }
  }
}
