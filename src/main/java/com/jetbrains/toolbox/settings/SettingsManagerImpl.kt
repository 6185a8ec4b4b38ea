/*
 * Holds the current settings in a state flow, seeded at construction from disk, or from defaults
 * on first run. After the first run, a coroutine saves each emitted value, and collectLatest may
 * cancel a save still running when a newer value arrives. Edits arrive through updateSettings, and
 * external file changes are reloaded by watchSettingsFileForChanges.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.prop
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class SettingsManagerImpl(
  private val settingsStorage: SettingsStorage,
  private val storage: StorageManager,
  private val keychain: Keychain,
  private val coroutineScope: CoroutineScope,
) : SettingsManager {
  /**
   * The property initializer runs before init, so the collector there immediately receives and
   * saves the loaded value.
   */
  private val _settings: MutableStateFlow<SelfSettings> = MutableStateFlow(loadSettingsOnStart())
  override val settings: StateFlow<SelfSettings> = _settings.asStateFlow()

  init {
    // Settings are persisted on every change, except on the very first run
    if (storage.storage.value.firstRunDate != null) {
      coroutineScope.launch {
        settings.collectLatest { settingsStorage.saveSettings(it) }
      }
    }
  }

  override var proxyPassword: String by keychain.prop("system-proxy")
  override var apiKeyHeaderValue: String by keychain.prop("api-key-header-value")

  fun watchSettingsFileForChanges(fileSystemWatcher: FileSystemWatcher) {
    coroutineScope.launch {
      settingsStorage.watchSettingsFileForChanges(fileSystemWatcher) {
        // Replaces the whole state and discards in-memory edits; a value that differs then flows
        // through the save collector.
        _settings.value = settingsStorage.readSettings()
      }
    }
  }

  override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
    // update retries transform if another writer changed the value concurrently, so transform
    // should have no side effects.
    _settings.update(transform)
  }

  private fun loadSettingsOnStart(): SelfSettings {
    // For example, a default locale with language fr picks the entry whose locale language is fr;
    // with no match, EN is used.
    val systemLocale = Locale.getDefault()
      .let { defaultLocale ->
        UILanguage.entries.firstOrNull { lang -> lang.locale.language == defaultLocale.language }
      } ?: UILanguage.EN

    // A null firstRunDate means first run: defaults are used without reading from disk, and init
    // also skips persisting.
    return when (storage.storage.value.firstRunDate) {
      null -> SelfSettings(ui = UISettings(language = systemLocale))
      else -> try {
        settingsStorage.readSettings(true)
      }
      catch (t: Throwable) {
        Logger.error(t, "Failed to load settings")
        SelfSettings(ui = UISettings(language = systemLocale))
      }
    }
  }
}
