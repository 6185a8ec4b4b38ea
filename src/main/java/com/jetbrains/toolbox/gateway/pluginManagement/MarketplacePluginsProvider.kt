/*
 * Publishes marketplace plugin data as two LazyFlow values: updates for installed non-builtin
 * plugins, and the catalogue of available plugins. Both get a 12-hour interval and a parameter
 * flow of pairs (enterprise permission, chosen marketplace instance), so a change to either input
 * reaches them as new parameters. Each fetch failure is logged, reported through a snackbar
 * launched on the shared scope, and turned into an empty list. isLoading merges the loading state
 * of both flows into one value.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.readable
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class MarketplacePluginsProvider(
  private val scope: CoroutineScope,
  enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  settingsManager: SettingsManager,
  private val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>>,
  private val marketplacePluginFetcher: MarketplacePluginFetcher,
  private val snackbarManager: SnackbarManager,
) {

  /**
   * With no enterprise settings at all, plugins are allowed; otherwise the flag must be exactly
   * true, so a missing flag or value blocks loading.
   */
  private val enterpriseAllows = enterpriseToolboxSettingsProvider.settings.map { enterpriseSettings ->
    if (enterpriseSettings == null) true else enterpriseSettings.enableToolboxPlugins?.value == true
  }.distinctUntilChanged()

  /**
   * Holds PROD until the first subscriber arrives, because SharingStarted.Lazily delays collecting
   * settings until then.
   */
  val marketplaceInstance = settingsManager.settings.map {
    val feedSource = it.internal.pluginsSource
    if (Build.allowChangingFeedSource) {
      // A source that matches no moniker falls back to PROD rather than failing, so an unknown
      // value behaves like the public feed.
      MarketplaceInstance.values.find { instance -> instance.moniker == feedSource } ?: MarketplaceInstance.PROD
    } else {
      MarketplaceInstance.PROD // force using public marketplace feed if the build settings forbid changing it
    }
  }.distinctUntilChanged().stateIn(scope, SharingStarted.Lazily, MarketplaceInstance.PROD)

  /**
   * Each call builds a fresh combined flow, which emits nothing until both sources have emitted at
   * least once.
   */
  private fun refreshParams() = combine(enterpriseAllows, marketplaceInstance) { enterpriseAllowed, marketplaceInstance ->
    Pair(enterpriseAllowed, marketplaceInstance)
  }

  val pluginUpdates = LazyFlow(
    scope,
    12.hours,
    refreshParams(),
    emptyList(),
  ) { (enterpriseAllowed: Boolean, marketplaceInstance: MarketplaceInstance) ->
    if (!enterpriseAllowed) {
      Logger.warn("pluginUpdates: Enterprise settings do not allow loading plugins from marketplace -> skipping update check")
      return@LazyFlow emptyList()
    }

    // The installed map is read once per run, so the query and the matching below use the same
    // snapshot.
    val installedPlugins = alreadyInstalledPlugins.value
    // Builtin plugins are left out of the query, and if none remain the marketplace is not
    // contacted.
    val allPluginIds = installedPlugins.filter { (_, plugin) -> !plugin.builtin }.map { it.key }

    if (allPluginIds.isEmpty()) {
      Logger.debug("pluginUpdates: No plugins installed from marketplace, skipping update check")
      return@LazyFlow emptyList()
    }

    Logger.debug { "pluginUpdates: Going to get new updates from marketplace: ${marketplaceInstance.url}" }

    val pluginUpdateResponseDtos = runCatching {
      marketplacePluginFetcher.fetchUpdates(marketplaceInstance, allPluginIds).updates
        // try to filter out updates already installed or yet older than what is installed
        .mapNotNull { update ->
          val alreadyInstalledPlugin = installedPlugins[update.xmlId]
          // Updates are matched by xmlId, so an update whose id is not in the snapshot is dropped.
          if (alreadyInstalledPlugin == null) {
            Logger.warn(
              "pluginUpdates: Plugin ${update.pluginId} is not installed, " +
                "however an update for it was returned by marketplace -> skipping the update"
            )
            return@mapNotNull null
          }

          val fetchedPluginUpdate = update.toUpdate()
          try {
            // Only a strictly newer version passes; for example, installed 1.2 against fetched 1.2
            // gives null and is filtered out.
            if (BuildNumber(fetchedPluginUpdate.version) > alreadyInstalledPlugin.version) {
              fetchedPluginUpdate
            } else {
              Logger.debug(
                "pluginUpdates: Plugin update (${fetchedPluginUpdate.readable})" +
                  " is filtered out because already installed version is newer (${alreadyInstalledPlugin.readable})"
              )
              null
            }
          } catch (ex: Throwable) {
            // if the comparison fails, the update is returned anyway
            Logger.warn(
              ex,
              "pluginUpdates: Failed to compare versions for plugin ${update.pluginId}: " +
                "${alreadyInstalledPlugin.version} vs ${update.version} -> returning the update anyway"
            )
            // A comparison that throws keeps the update, so unparsable versions are shown rather
            // than hidden.
            fetchedPluginUpdate
          }
        }
    }.onFailure {
      Logger.warn(it, "pluginUpdates: Failed to get new updates from marketplace: ${marketplaceInstance.url}")
      // The snackbar runs in its own coroutine, so the fetch returns its empty default without
      // waiting for it.
      scope.launch {
        snackbarManager.showSnackbar(
          snackbarManager.failedToFetchPluginUpdates(it.message ?: it::class.java.simpleName)
        )
      }
    }.getOrDefault(emptyList())

    Logger.debug { "pluginUpdates: Finished getting new updates from marketplace: ${pluginUpdateResponseDtos.map { it.readable }}" }
    pluginUpdateResponseDtos
  }

  val availablePlugins = LazyFlow(
    scope,
    12.hours,
    refreshParams(),
    emptyList(),
  ) { (enterpriseAllowed: Boolean, marketplaceInstance: MarketplaceInstance) ->
    if (!enterpriseAllowed) {
      Logger.warn("availablePlugins: Enterprise settings do not allow loading plugins from marketplace -> skipping plugins check")
      return@LazyFlow emptyList()
    }

    Logger.debug { "availablePlugins: Going to get new plugins from marketplace: ${marketplaceInstance.url}" }

    // Unlike the update check, this fetch needs no installed plugins and runs whenever enterprise
    // settings allow it.
    val newPlugins = runCatching { marketplacePluginFetcher.fetchPlugins(marketplaceInstance, scope).plugins }
      .onFailure {
        Logger.warn(it, "availablePlugins: Failed to get new plugins from marketplace: ${marketplaceInstance.url}")
        scope.launch {
          snackbarManager.showSnackbar(
            snackbarManager.failedToFetchPluginUpdates(it.message ?: it::class.java.simpleName)
          )
        }
      }.getOrDefault(emptyList())

    Logger.debug { "availablePlugins: Finished getting new plugins from marketplace: ${newPlugins.map { it.readable }}" }
    newPlugins
  }

  /**
   * Reports true while either flow is loading and starts as false until it has a subscriber.
   */
  val isLoading = combine(pluginUpdates.isLoading(), availablePlugins.isLoading()) { updating, available ->
    updating || available
  }.stateIn(scope, SharingStarted.Lazily, false)
}
