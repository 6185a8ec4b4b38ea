/*
 * Tracks and changes the set of installed plugins, keeping them in one shared StateFlow keyed by
 * plugin id. Built-in plugins are created by reflection. External plugins are loaded from per-id
 * folders under the cache: each needs an extension.json and jars, which get their own
 * URLClassLoader. Marketplace installs are downloaded, unzipped into such a folder and loaded,
 * with a backup copy restored if loading fails. A job launched at construction loads built-in
 * plugins, then external ones. The update and installable-plugin flows join that job before
 * combining marketplace data with the installed map.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.extensions.sanitizeDirName
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.AvailablePlugin
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.PluginOrganization
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.ui.ImageIdCache
import java.net.URLClassLoader
import java.util.ServiceLoader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import pluginManagement.InstalledBuiltinPlugin
import pluginManagement.InstalledGatewayPlugin

/**
 * Serves both as the marketplace refresh step and as the plugin manager; its internal constructor
 * limits direct creation to this module.
 */
@VisibleForTesting
class PluginManagerImpl internal constructor(
  private val environmentManager: DevEnvironmentManager,
  private val fileSystem: FileSystem,
  private val wrapperFactory: JavaPluginApiWrapperFactory,
  private val wellKnownPaths: WellKnownPaths,
  private val statisticsManager: StatisticsManager,
  private val settingsManager: SettingsManager,
  private val pluginApiClassLoader: ClassLoader,
  private val marketplacePluginFetcher: MarketplacePluginFetcher,
  private val marketplaceProgressUtil: MarketplaceProgressUtil,
  outerScope: CoroutineScope,
  private val imageManager: ImageManager,
  enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  internal val snackbarManager: SnackbarManager,
  internal val i18n: I18n,
  imageIdCache: ImageIdCache,
) : ApplicationsRefreshStep, PluginManager {

  private val logger = Logger
  /**
   * Each external plugin lives in a subfolder named after its xmlId, so the folder name doubles as
   * the expected plugin id when loading.
   */
  private val pluginsFolder = wellKnownPaths.toolboxCacheLocation / "plugins"
  /**
   * Backups are keyed by id and version, e.g. "my.plugin-1.3", so backups of different versions do
   * not overwrite each other.
   */
  private val backupFolder = wellKnownPaths.toolboxCacheLocation / "backup-plugins"
  /**
   * The SupervisorJob is a child of the outer scope's job, so cancelling the outer scope cancels
   * this one. A failing child coroutine does not cancel its siblings; uncaught errors are only
   * logged.
   */
  private val scope: CoroutineScope = CoroutineScope(
    SupervisorJob(outerScope.coroutineContext[Job]) + Dispatchers.IO + CoroutineName("PluginManager") +
    CoroutineExceptionHandler { _, throwable -> Logger.error(throwable) }
  )

  /**
   * Written only through update { }, so concurrent installs and uninstalls each apply their change
   * atomically to the latest map.
   */
  private val _alreadyInstalledPlugins = MutableStateFlow<Map<PluginId, InstalledPlugin>>(emptyMap())

  override val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>> = _alreadyInstalledPlugins

  override val installationProgress: StateFlow<Map<PluginId, ActionProgress>> by marketplaceProgressUtil::installationProgress

  /**
   * The provider receives the installed-plugin flow, so its marketplace data can react to installs
   * and uninstalls.
   */
  internal val marketplacePluginsProvider: MarketplacePluginsProvider = MarketplacePluginsProvider(
    scope,
    enterpriseToolboxSettingsProvider,
    settingsManager,
    alreadyInstalledPlugins,
    marketplacePluginFetcher,
    snackbarManager,
  )

  /**
   * ignoreUnknownKeys lets extension.json files and cached descriptions carry extra fields without
   * failing to decode.
   */
  val extensionJsonJsonParser = Json { ignoreUnknownKeys = true }

  override val isLoading: StateFlow<Boolean> = marketplacePluginsProvider.isLoading

  /**
   * Computed once at construction; install, uninstall and the installable-plugins flow all search
   * this same list.
   */
  val availableBuiltInPlugins: List<BuiltinPlugin> = BuiltinPlugins.available(imageIdCache)
  /**
   * Starts as soon as this field is initialized and runs concurrently on the IO dispatcher. It
   * reads availableBuiltInPlugins, marketplacePluginsProvider and the JSON parser, so it must stay
   * declared after them. Built-in plugins are registered before external folders are scanned.
   */
  private val initialPluginLoadingJob = scope.launch {
    loadInternalPlugins()
    loadExternalPlugins()
  }

  /**
   * Keeps only updates for installed plugins whose version is strictly newer. For example,
   * installed 1.2 with update 1.3 is kept, while an update of 1.2 or 1.1 is dropped. Waiting for
   * the initial job means no list is produced from a half-loaded map.
   */
  override val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>> =
    combine(marketplacePluginsProvider.pluginUpdates.subscribe(), _alreadyInstalledPlugins) { updates, installedPlugins ->
      initialPluginLoadingJob.join()
      val updatesForInstalledPlugins = updates.filter { update ->
        installedPlugins.containsKey(update.xmlId) && BuildNumber(update.version) > installedPlugins[update.xmlId]!!.version
      }
      logger.info("availablePluginUpdates: Loaded ${updatesForInstalledPlugins.size} updates")
      updatesForInstalledPlugins
    }

  /**
   * Marketplace and built-in entries are merged, and anything whose xmlId is already installed is
   * removed. A built-in plugin disappears from this list once installed and reappears after
   * uninstall.
   */
  override val availablePluginsForInstallation: Flow<List<AvailablePlugin>> =
    combine(alreadyInstalledPlugins, marketplacePluginsProvider.availablePlugins.subscribe()) { alreadyInstalled, availableMarketplace ->
      initialPluginLoadingJob.join()
      val availablePluginsForInstallation = (availableMarketplace + availableBuiltInPlugins).filter { marketplacePlugin ->
        !alreadyInstalled.containsKey(marketplacePlugin.xmlId)
      }
      logger.debug("availablePluginsForInstallation: Loaded ${availablePluginsForInstallation.size} plugins")
      availablePluginsForInstallation
    }

  override val refreshStepId = ApplicationsRefreshStepId("marketplace-plugins")

  override suspend fun awaitInitialLoading() {
    initialPluginLoadingJob.join()
  }

  /**
   * Blocks the calling thread until the provider's current value is available; the lookup itself
   * runs in this manager's scope.
   */
  override fun currentAvailablePluginsForInstallation(): List<MarketplacePlugin> = runBlocking {
    scope.async {
      marketplacePluginsProvider.availablePlugins.currentValue()
    }.await()
  }

  /**
   * Registers a periodic state report that sends the ids of the currently installed plugins.
   */
  init {
    statisticsManager.scheduleStateCollectionTask {
      reportCurrentPlugins()
    }
  }

  private fun reportCurrentPlugins() {
    statisticsManager.logger.logVararg(Fus.States.Plugins.installedPlugins) {
      pluginIds = alreadyInstalledPlugins.value.keys.map { it.value }
    }
  }

  override operator fun get(id: PluginId): InstalledPlugin? {
    return alreadyInstalledPlugins.value[id]
  }

  /**
   * Returns false when the exact version is already installed or when installation fails, and true
   * on success. Download, backup, uninstall, unzip and load run in that order inside a progress
   * wrapper. A failure restores the backup, reloads it and reports the error through a snackbar
   * instead of throwing.
   */
  suspend fun installUpdate(marketplacePlugin: MarketplacePlugin?, update: MarketplacePluginUpdate): Boolean {
    val alreadyInstalled = alreadyInstalledPlugins.value.values.any {
      it.xmlId == update.xmlId && it.version == BuildNumber(update.version)
    }

    if (alreadyInstalled) {
      logger.info("Plugins is already installed: ${update.xmlId.value}")
      return false
    }

    logger.info("Installing plugin: update-id=${update.id}, plugin-xmlid: ${update.xmlId}")
    try {
      marketplaceProgressUtil.withPluginProgress(update.xmlId, ProgressType.INSTALL) { progress ->
        val downloadedPlugin = marketplacePluginFetcher.downloadPlugin(marketplacePluginsProvider.marketplaceInstance.value, update, progress)
        // The download has finished, so progress switches to an indeterminate extracting phase.
        progress.reset(Progress.ProgressType.INDETERMINATE, 1, trl("Extracting…"), false)
        val targetFolder = pluginsFolder / update.xmlId.value
        val backupFolder = this@PluginManagerImpl.backupFolder / "${update.xmlId.value}-${update.version}"

        // A failed backup is only logged; installation continues without a restore point.
        try {
          if (fileSystem.exists(targetFolder)) {
            // The old backup is removed first so the copy does not mix files from an earlier
            // backup of the same version.
            fileSystem.deleteRecursively(backupFolder)
            fileSystem.copyRecursively(targetFolder, backupFolder)
          }
        }
        catch (e: Exception) {
          logger.warn(e) { "Failed to backup plugin ${update.xmlId.value}" }
        }

        try {
          // Unregisters the old provider, drops it from the map and deletes its folder. This is
          // why the backup must be taken first.
          uninstall(update.xmlId)

          val pluginFolder = unzipPlugin(downloadedPlugin, update.xmlId)
          progress.update(trl("Loading…"), false)
          loadExternalPlugin(
            folder = pluginFolder,
            expectedPluginId = update.xmlId,
            pluginDescription = marketplacePlugin?.description,
          )

          statisticsManager.logger.logVararg(Fus.Counters.Plugins.pluginInstalled) {
            pluginId = update.xmlId.value
          }
        }
        catch (e: Exception) {
          logger.warn { "Failed to install plugin ${update.xmlId.value}, will try to back up old plugin and restore it" }

          // With no backup, whatever is left in the target folder is reloaded. loadExternalPlugin
          // then returns null if that folder lacks a valid extension.json.
          if (fileSystem.exists(backupFolder)) {
            fileSystem.deleteRecursively(targetFolder)
            fileSystem.copyRecursively(backupFolder, targetFolder)
          }

          loadExternalPlugin(
            folder = targetFolder,
            expectedPluginId = update.xmlId,
            pluginDescription = marketplacePlugin?.description,
          )

          // Rethrown so the outer catch logs the failure, shows the snackbar and returns false.
          throw e
        }
      }
    }
    catch (err: Exception) {
      logger.error(err) { "Failed to install plugin ${update.xmlId.value}" }
      // Launched separately so the snackbar does not delay the return of false.
      scope.launch {
        snackbarManager.showSnackbar(snackbarManager.installationError(i18n.tr("Failed to install plugin {{plugin}}", "plugin" to update.xmlId.value)))
      }
      return false
    }

    // The description is cached only after success, so later startups can describe this plugin
    // without querying the marketplace.
    if (marketplacePlugin != null) {
      cachePluginDescription(marketplacePlugin.xmlId, marketplacePlugin.description)
    }
    return true
  }

  /**
   * @throws Exception when action fails
   */
  suspend fun install(plugin: MarketplacePlugin) {
    // singleOrNull yields null when the marketplace returns no update or more than one, and in
    // both cases nothing is installed.
    val update = marketplacePluginFetcher.fetchUpdates(
      marketplacePluginsProvider.marketplaceInstance.value,
      listOf(plugin.xmlId)
    ).updates.singleOrNull()

    if (update == null) {
      logger.warn { "Can't find update for $plugin" }
      return
    }

    // The Boolean result is dropped, so callers of this overload cannot tell whether installation
    // succeeded.
    installUpdate(plugin, update.toUpdate())
  }

  /**
   * @throws Exception when action fails
   */
  override suspend fun install(pluginXmlId: PluginId) {
    // An id already in the map is a no-op. This lets loadInternalPlugins call this method for
    // every built-in id without double registration.
    if (alreadyInstalledPlugins.value[pluginXmlId] != null) {
      logger.info("Plugin $pluginXmlId is already installed")
      return
    }

    val builtinJava = availableBuiltInPlugins.firstOrNull { it.xmlId == pluginXmlId }

    // Ids that are not built in are resolved against the marketplace list; unknown ids fail with
    // IllegalArgumentException.
    if (builtinJava == null) {
      logger.info("Plugin $pluginXmlId is not found among built-in plugins. Going to try to install it from marketplace")

      val availablePlugin = marketplacePluginsProvider.availablePlugins.currentValue().firstOrNull {
        it.xmlId == pluginXmlId
      }

      if (availablePlugin == null) {
        throw IllegalArgumentException("Plugin $pluginXmlId is not found among built-in or marketplace plugins")
      }

      install(availablePlugin)
      return
    }

    logger.info("Installing plugin $pluginXmlId from built-in plugins")
    // Built-in plugins are instantiated by reflection from their entrypoint class name through a
    // no-argument constructor.
    val clazz = Class.forName(builtinJava.entrypoint)
    val impl = clazz.getDeclaredConstructor().newInstance() as RemoteDevExtension

    val ejson = builtinJava.toExtensionJson()
    val classLoader = clazz.classLoader
    // If the wrapper factory returns null, the method returns without registering a provider,
    // adding to the map or changing settings.
    val env = wrapperFactory.wrap(pluginXmlId.value, impl, ejson, classLoader!!) ?: return

    this@PluginManagerImpl.environmentManager.addProvider(env)

    _alreadyInstalledPlugins.update {
      it + (pluginXmlId to InstalledBuiltinPlugin(ejson, builtinJava.description, builtinJava.icon))
    }

    // Removes the id from the disabled set, undoing what uninstall records for built-in plugins so
    // startup loads it again.
    settingsManager.updateSettings {
      it.copy(disabledProviders = it.disabledProviders - pluginXmlId.value)
    }
  }

  /*
  Installs plugin from a directory
   */
  override suspend fun install(directory: Path) {
    // Loading from an arbitrary directory passes no expected id, which skips the id check, and no
    // description, so the one from extension.json is used.
    if (Build.allowUnsignedPlugins) {
      loadExternalPlugin(directory, null, null)
    } else {
      throw UnsupportedOperationException("Installing unsigned plugins is disabled")
    }
  }

  /**
   * Finds the provider by comparing id strings, removes it, then closes the plugin. Cancellation
   * is rethrown, while other close errors are only logged so removal still completes.
   */
  private fun unloadPlugin(plugin: InstalledPlugin) {
    logger.info("Unloading plugin with ${plugin.readable}")
    val providers = environmentManager.providers.value
    val env = providers.firstOrNull { it.id.value == plugin.xmlId.value }
    if (env != null) {
      environmentManager.removeProvider(env)
    } else {
      logger.warn { "No provider found for $plugin" }
    }

    try {
      plugin.close()
    }
    catch (c: CancellationException) {
      throw c
    }
    catch (t: Throwable) {
      logger.error(t)
    }

    // The uninstall statistic is sent asynchronously, so unloading does not wait on it.
    scope.launch {
      statisticsManager.logger.logVararg(Fus.Counters.Plugins.pluginUninstalled) {
        pluginId = plugin.xmlId.value
      }
    }
  }


  override suspend fun update(pluginXmlId: PluginId) {
    val plugin = alreadyInstalledPlugins.value[pluginXmlId]

    if (plugin == null) {
      logger.error { "Plugin $pluginXmlId is not installed, however someone tried to update it" }
      return
    }

    if (plugin.builtin) {
      logger.error { "Plugin $pluginXmlId is built-in, however someone tried to update it" }
      return
    }

    // May be null; installUpdate then keeps the existing description and skips caching a new one.
    val marketplacePlugin = marketplacePluginsProvider.availablePlugins.currentValue().firstOrNull {
      it.xmlId == pluginXmlId
    }

    // first() takes the current combined value of the updates flow. That flow waits for initial
    // loading, so the update list reflects all loaded plugins.
    val update = availablePluginUpdates.first().firstOrNull {
      it.xmlId == pluginXmlId
    }

    if (update == null) {
      logger.warn { "Plugin $pluginXmlId don't have an update available, however someone tried to update it" }
      return
    }

    installUpdate(marketplacePlugin, update)
  }

  override suspend fun uninstall(id: PluginId) {
    // Waiting for initial loading ensures a plugin still being loaded at startup is found in the
    // map rather than reported as not installed.
    awaitInitialLoading()

    val installedPlugin = _alreadyInstalledPlugins.value[id]
    if (installedPlugin == null) {
      logger.warn { "Plugin $id is not installed, but someone tried to uninstall it" }
      return
    }
    unloadPlugin(installedPlugin)

    // Built-in plugins are recorded as disabled so loadInternalPlugins skips them on the next
    // start. External plugins instead have their folder deleted, and a deletion error is only
    // logged.
    val isBuiltin = availableBuiltInPlugins.any { it.xmlId == id }
    if (isBuiltin) {
      settingsManager.updateSettings {
        it.copy(disabledProviders = it.disabledProviders + id.value)
      }
    }
    _alreadyInstalledPlugins.update { it - id }

    if (!isBuiltin) {
      val path = pluginsFolder / id.value
      try {
        fileSystem.deleteRecursively(path)
        logger.info { "Deleted plugin folder: $path" }
      }
      catch (e: Exception) {
        logger.error(e) { "Can't delete plugin folder: $path" }
      }
    }
  }

  /**
   * Clears any existing target folder first so the result contains only the archive's files.
   * Delete and unzip errors are logged and rethrown, so installUpdate takes its restore path.
   */
  private fun unzipPlugin(zip: Path, xmlId: PluginId): Path {
    val targetFolder = pluginsFolder / xmlId.value
    if (fileSystem.exists(targetFolder)) {
      logger.info { "Folder $targetFolder already exists, deleting..." }
      try {
        fileSystem.deleteRecursively(targetFolder)
      }
      catch (e: Exception) {
        logger.error(e) { "Can't delete unzip plugin folder: $targetFolder" }
        throw e
      }
    }

    try {
      fileSystem.createDirectories(targetFolder)
      val files = unzip(fileSystem, zip, targetFolder)
      logger.debug { "Unzip plugin from $zip into $targetFolder, the whole set of files: $files" }
      return targetFolder
    }
    catch (e: Exception) {
      logger.error(e) { "Can't unzip plugin from $zip into $targetFolder" }
      throw e
    }
  }

  private suspend fun loadInternalPlugins() {
    // Built-in ids listed in disabledProviders are skipped; every other built-in id goes through
    // install(PluginId).
    val ids = availableBuiltInPlugins
      .map { it.xmlId }
      .filterNot { it.value in settingsManager.settings.value.disabledProviders }
    for (id in ids) install(id)
  }

  private suspend fun loadExternalPlugins() {
    // A missing plugins folder yields an empty list. Plain files in that folder are ignored.
    val pluginFolders = fileSystem.listOrNull(pluginsFolder)?.filter { fileSystem.metadata(it).isDirectory } ?: emptyList()
    if (pluginFolders.isEmpty()) {
      logger.info { "loadExternalPlugins: No external plugins found" }
      return
    }
    // Lazy, so the blocking marketplace lookup runs only if some folder has no cached description,
    // and at most once.
    val availablePlugins by lazy {
      currentAvailablePluginsForInstallation()
    }
    var loaded = false
    for (folder in pluginFolders) {
      // The folder name is taken as the expected id, so a folder whose extension.json declares a
      // different id is rejected.
      val pluginId = PluginId(folder.name)
      val cachedPluginDescription = getCachedPluginDescription(pluginId)
      val description = if (cachedPluginDescription == null) {
        availablePlugins.firstOrNull { it.xmlId.value == folder.name }?.description?.also {
          logger.info { "Fetched plugin description for plugin: ${folder.name} from marketplace" }
          cachePluginDescription(pluginId, it)
        }
      } else {
        logger.info { "Found cached plugin description for plugin: ${folder.name}" }
        cachedPluginDescription
      }
      if (loadExternalPlugin(folder, pluginId, description) != null) {
        loaded = true
      }
    }
    // Once any plugin has loaded, update caches are invalidated so update checks run against the
    // versions now installed.
    if (loaded) {
      logger.debug { "At least one plugin is loaded. Going to trigger updates check" }
      marketplacePluginsProvider.pluginUpdates.invalidateCaches()
    }
  }

  /**
   * Returns null at each failed check and logs why. On success, registers the provider and puts
   * the plugin into the installed map, replacing any entry with the same id.
   */
  private suspend fun loadExternalPlugin(folder: Path, expectedPluginId: PluginId?, pluginDescription: PluginDescription?): InstalledGatewayPlugin? {
    logger.info { "Loading plugin folder $folder" }
    val extensionJson = folder / "extension.json"
    if (!fileSystem.exists(extensionJson)) {
      logger.warn { "Can't find extension.json in $folder, it's a broken plugin, skip loading" }
      return null
    }

    val extension = try {
      val json: String = fileSystem.read(extensionJson) { this.readUtf8() }
      extensionJsonJsonParser.decodeFromString(ExtensionJson.serializer(), json)
    }
    catch (e: Exception) {
      logger.warn(e) { "Can't read $extensionJson" }
      return null
    }

    // Both bounds are inclusive. For example, with a range of 2–4, apiVersion 4 loads and 5 is
    // rejected.
    if (extension.apiVersion < minimumCompatibleVersion || extension.apiVersion > maximumCompatibleVersion) {
      logger.error { "Incompatible API version ${extension.apiVersion} in $extensionJson; Acceptable range: $minimumCompatibleVersion-$maximumCompatibleVersion. Plugin ${extension.id} will be ignored." }
      return null
    }

    // Rejects an archive or folder whose declared id differs from the id it was installed or
    // stored under.
    if (expectedPluginId != null && extension.id != expectedPluginId) {
      logger.error { "Plugin id does not match between extension.json and marketplace: ${extension.id} vs $expectedPluginId" }
      return null
    }

    val icons = loadExternalPluginIcons(folder)

    try {
      // Only jars directly inside the folder go on the classpath; subfolders are not searched.
      val jars = fileSystem.listOrNull(folder)?.filter { it.name.endsWith(".jar") } ?: emptyList()

      val urls = jars.map { it.toNioPath().toUri().toURL() }.toTypedArray()

      // Each plugin gets its own class loader whose parent is the shared plugin API loader, so
      // plugin classes stay separate from each other.
      val classLoader: URLClassLoader = urlClassLoader(urls, pluginApiClassLoader, fileSystem)
      val loader = ServiceLoader.load(RemoteDevExtension::class.java, classLoader)
      logger.debug { "Loading gateway extensions..." }

      val gwe: RemoteDevExtension = try {
        // first() throws when the jars declare no RemoteDevExtension service; the loader is then
        // closed and the plugin skipped.
        loader.first()
      }
      catch (t: Throwable) {
        logger.error(t) { "Cannot load plugin $folder" }
        classLoader.close()
        return null
      }

      logger.debug { "Loading gateway extension $gwe" }
      val remoteProvider = wrapperFactory.wrap(extension.id.value, gwe, extension, classLoader) ?: run {
        classLoader.close()
        return null
      }

      logger.debug { "Adding ${remoteProvider::class.java.simpleName} extension..." }

      // Without a marketplace or cached description, name, description and vendor come from
      // extension.json meta.
      val plugin = InstalledGatewayPlugin(extension, pluginDescription ?: run {
        logger.info("Falling back to plugin description from extension.json")
        PluginDescription(extension.meta.readableName, extension.meta.description, PluginOrganization(extension.meta.vendor, null), emptyList(), null)
      }, remoteProvider, classLoader, icons)
      this@PluginManagerImpl.environmentManager.addProvider(plugin.remoteProvider)

      _alreadyInstalledPlugins.update {
        it + (plugin.xmlId to plugin)
      }

      return plugin
    } catch (e: Exception) {
      logger.warn(e) { "Can't unpack or load extension" }
      return null
    }
  }

  /**
   * Prefers theme-specific icons and falls back to pluginIcon.svg. If only pluginIcon.svg exists,
   * it is read once and used for both themes. If no icon file exists, both ids are null.
   */
  private suspend fun loadExternalPluginIcons(folder: Path): IconSet {
    suspend fun readImage(imageName: String): ImageId? {
      val path = folder.resolve(imageName)
      return if (fileSystem.exists(path)) imageManager.convert(path, false) else null
    }

    // the generic icon is read at most once and reused for both themes
    var defaultPluginImage: ImageId? = null
    val lightImageId = readImage("pluginIcon_light.svg")
                       ?: readImage("pluginIcon.svg").also { defaultPluginImage = it }
    val darkImageId = readImage("pluginIcon_dark.svg")
                      ?: defaultPluginImage
                      ?: readImage("pluginIcon.svg")

    return IconSet(lightImageId, darkImageId)
  }

  /**
   * Only user requests and config changes invalidate the marketplace caches; other reasons succeed
   * without doing anything. Cancellation is rethrown, and any other error is returned as
   * Result.failure.
   */
  override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> = try {
    logger.info { "Refreshing marketplace plugins: $reason" }

    try {
      when (reason) {
        ModelUpdateReason.WINDOW_SHOWN, ModelUpdateReason.LOGGED_IN, ModelUpdateReason.SCHEDULED_UPDATE -> Unit
        ModelUpdateReason.USER_REQUEST, ModelUpdateReason.CONFIG_CHANGED -> {
          marketplacePluginsProvider.pluginUpdates.invalidateCaches()
          marketplacePluginsProvider.availablePlugins.invalidateCaches()
        }
      }
    } catch (err: Exception) {
      logger.warn(err) { "Can't refresh marketplace plugins" }
      throw err
    }
    Result.success(Unit)
  }
  catch (c: CancellationException) {
    throw c
  }
  catch (t: Throwable) {
    Result.failure(t)
  }

  /**
   * Returns null when the cache file is missing, unreadable or fails to decode, so callers fall
   * back to the marketplace.
   */
  private fun getCachedPluginDescription(pluginId: PluginId): PluginDescription? {
    val pluginDescriptionCacheLocation = getPluginDescriptionCacheLocation(wellKnownPaths, pluginId)
    logger.info { "Trying to get cached plugin description from: $pluginDescriptionCacheLocation" }
    try {
      if (!fileSystem.exists(pluginDescriptionCacheLocation)) {
        return null
      }
      val string = fileSystem.read(pluginDescriptionCacheLocation) { this.readUtf8() }
      return extensionJsonJsonParser.decodeFromString<PluginDescription?>(string)
    }
    catch (e: Exception) {
      logger.warn(e) { "Couldn't get cached plugin description for plugin $pluginId" }
      return null
    }
  }

  /**
   * The old file is deleted first because writing with mustCreate set fails if the file still
   * exists. Errors are logged, not thrown, since the cache is optional.
   */
  private fun cachePluginDescription(pluginId: PluginId, description: PluginDescription) {
    val pluginDescriptionCacheLocation = getPluginDescriptionCacheLocation(wellKnownPaths, pluginId)
    try {
      pluginDescriptionCacheLocation.parent?.let { fileSystem.createDirectories(it, false) }
      fileSystem.delete(pluginDescriptionCacheLocation, false)
      fileSystem.write(pluginDescriptionCacheLocation, true) {
        this.writeString(extensionJsonJsonParser.encodeToString(PluginDescription.serializer(), description), Charsets.UTF_8)
      }
    }
    catch (e: Exception) {
      logger.warn(e) { "Couldn't cache plugin description for plugin ${pluginId.value}" }
    }
  }

  companion object {

    /**
     * One description file per plugin, stored under pluginDescriptions in a folder named from the
     * sanitized plugin id.
     */
    fun getPluginDescriptionCacheLocation(paths: WellKnownPaths, pluginId: PluginId): Path =
      paths.toolboxCacheLocation / "pluginDescriptions" / pluginId.value.sanitizeDirName() / "plugin-description.json"

  }
}
