/*
 * Koin module that registers the settings and state services as singletons. Each one gets its file
 * path from a named Path qualifier and shares the container's FileSystem and CoroutineScope.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val settingsModule = module {
  single {
    SettingsStorage(
      settingsFile = get<Path>(named("settings")),
      fileSystem = get<FileSystem>(),
    )
  }
  // Binding registers this same instance under SettingsManager as well. The file watch starts as
  // soon as the singleton is created, so FileSystemWatcher must be resolvable at that point.
  single {
    SettingsManagerImpl(
      settingsStorage = get<SettingsStorage>(),
      storage = get<StorageManager>(),
      keychain = get<Keychain>(),
      coroutineScope = get<CoroutineScope>()
    ).apply { watchSettingsFileForChanges(get<FileSystemWatcher>()) }
  } bind SettingsManager::class
  single<StorageManager> {
    StorageManagerImpl(
      get<Path>(named("storage")),
      false,
      false,
      get<FileSystem>(),
      get<CoroutineScope>()
    )
  }

  // getAll passes every registered contributor. If none are registered, the provider's constructor
  // fails.
  single<LockedSettingsProvider> { LockedSettingsProviderImpl(getAll<LockedSettingsContributor>()) }

  single<ApplicationStateManager> {
    ApplicationStateManagerImpl(
      stateFile = get<Path>(named("applicationState")),
      fileSystem = get<FileSystem>(),
      coroutineScope = get<CoroutineScope>()
    )
  }
}
