// Part of the stand-in for the Toolbox Agent (see AgentStandIn.kt): the services that describe the host.
// Its tools are the folders under $TB_AGENT_TOOLS_DIR (default ~/tools), each with the IDE's
// product-info.json, installed by hand or from the feed named by $TB_AGENT_FEED_URL (the feed stand-in's
// plain feed, http://localhost:<port>/standin.feed): an install downloads the build's package and
// unpacks it there. A launch runs the tool's launcher on the project and hands back the join link the
// launcher prints. Updates, rollbacks and uninstalls are refused with a reason.
package com.jetbrains.toolbox.agent.standin

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.data.SerializableImageData
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.event.EventService
import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolWithInfoDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.BackendLaunchResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.FleetLaunchResult
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolAndProjectInfo
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.InstallLocationDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.tools.model.AvailableVersions
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.lang.management.ManagementFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serves the host's side of the agent's services from plain files and in-memory state. HostTools
 * is the hub: it rescans its folders on every read, and its scans counter is what makes its flows
 * emit again, as do the project list and HostToolSettings that combine with installedFlow. That
 * counter is bumped by registerPathsToScan, install and updateAll. HostFeed keeps nothing and
 * fetches and parses the whole feed on every lookup. Feed texts travel by the ids that textId
 * builds, which HostData passes back to HostFeed.text. The settings and the extra folders the
 * client registers are held only in memory.
 */
private fun text(s: String) = LocalizableStringDto.Translate(s, emptyList())
private fun <T> never(): Flow<T> = flow { awaitCancellation() }

internal class HostSettings(private val home: File) : SettingsService {
  private val state = MutableStateFlow(
    SettingsDto(LockableValueDto(false, false), false, File(home, "tools").path, File(home, "tools").path, true, LoggingLevelDto.Info,
      HttpLoggingVerbosityDto.None, false, ProxyDto(ProxyDto.Type.System, "", "", 0, "")))
  private fun set(change: (SettingsDto) -> SettingsDto) = state.update(change)

  override fun getSettings(): Flow<SettingsDto> = state
  override suspend fun getEnvironmentInfo(): EnvironmentDto {
    val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
    return EnvironmentDto(EnvironmentDto.Agent(System.getProperty("toolbox.agent.build", "stand-in")),
      EnvironmentDto.Os(OS.type, "${System.getProperty("os.name")} ${System.getProperty("os.version")}"),
      EnvironmentDto.SystemInfo(System.getProperty("os.arch"), Runtime.getRuntime().availableProcessors(), os?.totalMemorySize, home.usableSpace, home.totalSpace))
  }
  // The stand-in host has no environment descriptor file, so nothing is restricted.
  override fun getEnvironmentDescription(): Flow<EnvironmentDescriptorDto> = flowOf(EnvironmentDescriptorDto())
  override suspend fun getMostRecentEnvironmentDescription() = EnvironmentDescriptorDto()
  override suspend fun setUpdateAllAutomatically(value: Boolean) = set { it.copy(updateToolsAutomatically = LockableValueDto(value, false)) }
  override suspend fun setInstantRollback(value: Boolean) = set { it.copy(instantRollback = value) }
  override suspend fun setInstallLocation(value: String): String = value.also { v -> set { it.copy(installLocation = v) } }
  override suspend fun validateInstallLocation(value: String): DirectoryValidationErrorDto? = File(value).let {
    when {
      !it.exists() -> DirectoryValidationErrorDto.NotExists
      !it.isDirectory -> DirectoryValidationErrorDto.NotDirectory
      !it.canWrite() -> DirectoryValidationErrorDto.NotWritable
      else -> null
    }
  }
  override suspend fun setAllowPatches(value: Boolean) = set { it.copy(allowPatches = value) }
  override suspend fun setLoggingLevel(value: LoggingLevelDto) = set { it.copy(loggingLevel = value) }
  override suspend fun setHttpLoggingVerbosity(value: HttpLoggingVerbosityDto) = set { it.copy(httpLoggingVerbosity = value) }
  override suspend fun setUseStaging(value: Boolean) = set { it.copy(useStaging = value) }
  override suspend fun throwException(): Unit = throw IllegalStateException("Exception requested by the client")
  override suspend fun setProxyType(value: ProxyDto.Type) = set { it.copy(proxy = it.proxy.copy(type = value)) }
  override suspend fun setProxyConfigurationUrl(value: String) = set { it.copy(proxy = it.proxy.copy(configurationUrl = value)) }
  override suspend fun setProxyHost(value: String) = set { it.copy(proxy = it.proxy.copy(host = value)) }
  override suspend fun setProxyPort(value: Int) = set { it.copy(proxy = it.proxy.copy(port = value)) }
  override suspend fun setProxyUsername(value: String) = set { it.copy(proxy = it.proxy.copy(username = value)) }
  /**
   * Drops the password, whereas the agent's own proxy setting keeps the password it is given.
   */
  override suspend fun setProxyPassword(value: String) {}
}

/** The stand-in raises no notifications and opens no URLs. */
internal class HostEvents : EventService {
  override fun notifications(): Flow<NotificationDto> = never()
  override fun openUrlRequests(): Flow<String> = never()
}

/** The texts are the feed's (see [HostFeed.text]); the stand-in hands out no image ids. */
internal class HostData(private val feed: HostFeed) : NetworkDataService {
  override suspend fun getText(id: DataIdDto.TextIdDto): String? = withContext(Dispatchers.IO) { feed.text(id.value) }
  override suspend fun getImageById(id: DataIdDto.ImageIdDto): SerializableImageData? = null
}

/** The stand-in's installs report no progress, so no progress id exists. */
internal class HostProgress : NetworkProgressStateService {
  override fun getState(id: NetworkProgressId): Flow<NetworkProgressState> = flow { throw NetworkProgressNotFoundException() }
  override fun getValue(id: NetworkProgressId): Flow<Float> = flow { throw NetworkProgressNotFoundException() }
  override suspend fun cancel(id: NetworkProgressId, title: LocalizableStringDto.KeepAsIs) = throw NetworkProgressNotFoundException()
  override suspend fun hide(id: NetworkProgressId) = throw NetworkProgressNotFoundException()
}

/** The feed named by the agent's setting: its entries (none without it) and their texts, by id "<tool id> <build> <field>". */
internal class HostFeed(private val url: String?) {
  fun entries(): List<JsonObject> = url?.let { Json.parseToJsonElement(URI(it).toURL().readText()).jsonObject["entries"]!!.jsonArray.map { e -> e.jsonObject } }.orEmpty()
  fun entry(toolId: ApplicationType, build: BuildNumber) = entries().firstOrNull { it.str("id") == toolId.value && it.str("build") == build.value }
  /** The id of the feed's tool whose IntelliJ product code is [productCode], as the client matches a detected tool to its feed entry. */
  fun toolId(productCode: String) = entries().firstOrNull { it["intellij_platform"]?.jsonObject?.get("product_code")?.jsonPrimitive?.content == productCode }?.str("id")
  fun text(id: String): String? = id.split(' ').let { (tool, build, field) -> entry(ApplicationType(tool), BuildNumber(build))?.get(field) }
    ?.let { (it as? JsonObject)?.get("full_html") ?: it }?.jsonPrimitive?.content
}
private fun JsonObject.str(name: String) = getValue(name).jsonPrimitive.content
private fun JsonObject.textId(field: String) = DataIdDto.TextIdDto("${str("id")} ${str("build")} $field")

/** The tools installed under [dir] (by hand or from the [feed]) and the folders the client registers, read from their product-info.json. */
internal class HostTools(private val dir: File, private val feed: HostFeed) : ToolManipulationService, PluginApiToolPathProviderService {
  private val scans = MutableStateFlow(0)
  private val dirs = MutableStateFlow(listOf(dir))

  override suspend fun registerPathsToScan(paths: List<String>) {
    dirs.update { (it + paths.map(::File)).distinct() }
    scans.update { it + 1 }
  }

  private fun scan(): List<Pair<RemoteChannelId, ToolDescriptionDto>> = dirs.value.flatMap { d -> (d.listFiles { f -> File(f, "product-info.json").isFile } ?: emptyArray()).sortedBy { it.name } }
    .map { home ->
      val info = Json.parseToJsonElement(File(home, "product-info.json").readText()).jsonObject
      fun field(name: String) = info[name]?.jsonPrimitive?.content
      val launcher = info["launch"]?.jsonArray?.firstOrNull()?.let { (it as JsonObject)["launcherPath"]?.jsonPrimitive?.content }
      RemoteChannelId(home.absolutePath) to ToolDescriptionDto(
        toolId = ApplicationType(field("productCode")?.let { feed.toolId(it) ?: it } ?: home.name), toolName = field("name") ?: home.name,
        versionName = field("version") ?: "", buildNumber = BuildNumber(field("buildNumber") ?: ""),
        state = ToolDescriptionDto.StateDto.Idle(text("Installed"), isInstalled = true, isCancelable = false),
        executable = launcher?.let { File(home, it).absolutePath }, arguments = null,
        changeOptions = ChangeOptionsDescriptionDto(null, null, null, ChangeOptionsStatusDto.Ok, null),
        icon = null, enterprise = null, reSharper = null, childTools = null, whatsNewAvailable = false, otherVersionsAreAvailable = false,
        additionalLinks = emptyList(), releaseDate = null, licenseInfo = null, vendor = field("productVendor"), isUnmanaged = true,
      )
    }

  fun installedFlow(): Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>> = scans.map { scan() }
  private fun installed(toolId: ApplicationType?) = scan().filter { toolId == null || it.second.toolId == toolId }
  fun find(channelId: RemoteChannelId) = scan().firstOrNull { it.first == channelId }?.second
  private val refused = PreInstallCheckResultDto.WillFailDto(text("This host installs only the builds of its feed"))
  private fun refuse(): Nothing = throw UnsupportedOperationException("This host installs only the builds of its feed")

  override val autoUpdates: Flow<RemoteChannelId> = never()
  /** The feed's tools less the installed ones (by id), as the program's own list leaves them out; again after each install. */
  override val availableToolsList: Flow<AvailableToolsListDto> = scans.map { scan().map { it.second.toolId }.toSet() }.map { installed ->
    AvailableToolsListDto(feed.entries().associateBy { it.str("id") }.values.filter { ApplicationType(it.str("id")) !in installed }.map {
      AvailableToolsListDto.Tool(ApplicationType(it.str("id")), it.str("name"), null, null, it.textId("description"), null, null, emptyList(),
        BuildNumber(it.str("build")), it.str("version"), null, null)
    }, fromTbe = false)
  }.flowOn(Dispatchers.IO)
  override val toolFreshness: Flow<Map<ApplicationType, FreshnessPeriodDto>> = flowOf(emptyMap())
  override fun getInstalledTool(channelId: RemoteChannelId): Flow<ToolDescriptionDto?> = scans.map { find(channelId) }
  override fun findInstalledTool(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber) =
    scans.map { installed(toolId).firstOrNull { it.second.buildNumber == buildNumber } }
  override fun getAvailableToolBuild(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): Flow<AvailableToolBuildDto?> = flow {
    emit(feed.entry(toolId, buildNumber)?.let {
      AvailableToolBuildDto(buildNumber, toolId, it.str("name"), it.str("version"), "${it.str("name")} ${it.str("version")}", null,
        it["license_agreement"]?.let { l -> AvailableToolBuildDto.LicenseAgreement(it.textId("license_agreement"), l.jsonObject.str("is_required").toBoolean()) }, null)
    })
  }.flowOn(Dispatchers.IO)
  override fun getAvailableVersions(toolId: ApplicationType): Flow<AvailableVersions> = flowOf(AvailableVersions(emptyList()))
  override fun getAvailableTool(toolId: ApplicationType): Flow<AvailableToolDescriptionDto?> = flowOf(null)
  override fun getOrderedInstalledTools(toolId: ApplicationType?) = scans.map { installed(toolId) }
  override fun getInstalledToolsNumber(toolId: ApplicationType?) = scans.map { installed(toolId).size }
  override fun getWhatsNew(channelId: RemoteChannelId): Flow<WhatsNewDto?> = flowOf(null)
  override suspend fun getLatestOrderedInstalledTools(toolId: ApplicationType?) = installed(toolId)
  override suspend fun getLatestAvailableVersions(toolId: ApplicationType): AvailableVersions? = null
  override suspend fun resolveToolId(productCode: String): ApplicationType? = ApplicationType(feed.toolId(productCode) ?: productCode).takeIf { id -> scan().any { it.second.toolId == id } }
  override suspend fun getToolInfo(channelId: RemoteChannelId) = find(channelId)?.let { it.toolId to it.buildNumber }
  override suspend fun revealed(toolId: ApplicationType) {}
  override suspend fun explored(toolId: ApplicationType) {}
  override suspend fun canInstall(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber) =
    if (withContext(Dispatchers.IO) { feed.entry(toolId, buildNumber) } != null) PreInstallCheckResultDto.WillSucceedDto else refused
  /** Downloads the build's package named by the feed and unpacks it (less its top folder) into `<dir>/<tool id>-<build>`. */
  override suspend fun install(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber, isUnmanaged: Boolean) = withContext(Dispatchers.IO) {
    val pkg = (feed.entry(toolId, buildNumber) ?: refuse()).getValue("package").jsonObject
    val home = File(dir, "${toolId.value}-${buildNumber.value}")
    val input = URI(pkg.str("url")).toURL().openStream()
    (if (pkg.str("type") == "zip") ZipArchiveInputStream(input) else TarArchiveInputStream(GzipCompressorInputStream(input))).use { archive ->
      generateSequence { archive.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
        val file = File(home, entry.name.substringAfter('/')).apply { parentFile.mkdirs() }
        file.outputStream().use { archive.copyTo(it) }
        file.setExecutable(((entry as? TarArchiveEntry)?.mode ?: (entry as ZipArchiveEntry).unixMode) and "100".toInt(8) != 0)
      }
    }
    scans.update { it + 1 }
  }
  override suspend fun canUpdate(channelId: RemoteChannelId) = refused
  override suspend fun update(channelId: RemoteChannelId) = refuse()
  override suspend fun updateAll() { scans.update { it + 1 } }
  override suspend fun canUninstall(channelId: RemoteChannelId): UninstallResultDto = UninstallResultDto.NotSupported
  override suspend fun uninstall(channelId: RemoteChannelId) = refuse()
  override suspend fun cancel(channelId: RemoteChannelId) {}
  override suspend fun skipUpdate(channelId: RemoteChannelId, buildNumber: BuildNumber) {}
  override suspend fun canUpdateToSkipped(channelId: RemoteChannelId) = refused
  override suspend fun updateToSkipped(channelId: RemoteChannelId) = refuse()
  override suspend fun canDowngrade(channelId: RemoteChannelId) = refused
  override suspend fun downgrade(channelId: RemoteChannelId) = refuse()
}

/** Runs the tool's launcher on the project and hands back the join link it prints (a `tcp://` line); the host runs no Fleet. */
internal class HostLauncher(private val tools: HostTools) : ToolLauncherService {
  override suspend fun launchTool(info: ToolAndProjectInfo): BackendLaunchResultDto = withContext(Dispatchers.IO) {
    val tool = tools.find(info.channelId) ?: return@withContext BackendLaunchResultDto.Failure("No tool ${info.channelId.value} on this host")
    val process = ProcessBuilder(listOf(tool.executable!!) + listOfNotNull(info.projectPath) + info.arguments.orEmpty()).redirectErrorStream(true).start()
    val link = process.inputStream.bufferedReader().lineSequence().firstOrNull { it.startsWith("tcp://") }
      ?: return@withContext BackendLaunchResultDto.Failure("${tool.executable} gave no join link")
    // The IDE reports "<product code>-<build>", as its build.txt holds it; the tool's id is the feed's.
    val productCode = Json.parseToJsonElement(File(info.channelId.value, "product-info.json").readText()).jsonObject["productCode"]?.jsonPrimitive?.content ?: tool.toolId.value
    BackendLaunchResultDto.Success(UnattendedHostStatusDto(process.pid(), "$productCode-${tool.buildNumber.value}", System.getProperty("java.runtime.version"),
      true, false, false, info.channelId.value, link, null, null,
      info.projectPath?.let { listOf(UnattendedHostStatusDto.ProjectDto(File(it).name, it, link, false, 0, false)) }))
  }
  override suspend fun launchFleet(info: ToolAndProjectInfo): FleetLaunchResult =
    FleetLaunchResult.Failure("This host runs no Fleet backend for ${info.channelId.value}")
}

/** The stand-in host starts no tool processes, so it has none to list or stop. */
internal class HostProcesses : ToolProcessService {
  override fun getProcesses(): Flow<Set<ToolProcessIdDto>> = flowOf(emptySet())
  override fun getProcessesByChannelId(channelId: RemoteChannelId): Flow<Set<ToolProcessIdDto>> = flowOf(emptySet())
  override fun getState(toolProcessIdDto: ToolProcessIdDto): Flow<ToolProcessStateDto> = flow { throw IllegalArgumentException("No process ${toolProcessIdDto.value}") }
  override suspend fun shutdown(toolProcessIdDto: ToolProcessIdDto, forced: Boolean) = throw IllegalArgumentException("No process ${toolProcessIdDto.value}")
}

/** Settings of the host's tools, kept while the agent runs; the stand-in offers no update channels. */
internal class HostToolSettings(private val tools: HostTools) : ToolSettingsService {
  private data class Chosen(val autoUpdate: Boolean = false, val customName: String? = null, val option: Int? = null, val keepUsing: Boolean? = null)
  private val chosen = MutableStateFlow(emptyMap<RemoteChannelId, Chosen>())
  private fun change(channelId: RemoteChannelId, f: (Chosen) -> Chosen) = chosen.update { it + (channelId to f(it[channelId] ?: Chosen())) }

  private fun settings(channelId: RemoteChannelId, tool: ToolDescriptionDto, c: Chosen) = ToolSettingsDto(
    title = tool.toolName, installUpdateAutomatically = LockableValueDto(c.autoUpdate, false), customName = c.customName,
    updateToOptions = emptyList(), selectedUpdateToOption = c.option, keepUsingVersionToggle = c.keepUsing, keepUsingVersionName = tool.versionName,
    installLocation = InstallLocationDto(channelId.value, channelId.value), intelliJOptions = null)

  override fun getAllSettings(): Flow<Map<RemoteChannelId, ToolSettingsDto>> =
    combine(tools.installedFlow(), chosen) { list, c -> list.associate { (id, tool) -> id to settings(id, tool, c[id] ?: Chosen()) } }
  override fun getCompactSettings(): Flow<Map<RemoteChannelId, CompactToolSettingsDto>> =
    combine(tools.installedFlow(), chosen) { list, c -> list.associate { (id, _) -> id to CompactToolSettingsDto(c[id]?.customName) } }
  override fun getSettings(channelId: RemoteChannelId): Flow<ToolSettingsDto?> = getAllSettings().map { it[channelId] }
  override suspend fun setAutoUpdate(channelId: RemoteChannelId, value: Boolean) = change(channelId) { it.copy(autoUpdate = value) }
  override suspend fun setCustomName(channelId: RemoteChannelId, value: String?) = change(channelId) { it.copy(customName = value) }
  override suspend fun selectUpdateToOption(channelId: RemoteChannelId, variant: Int) = change(channelId) { it.copy(option = variant) }
  override suspend fun setKeepUsingVersion(channelId: RemoteChannelId, value: Boolean) = change(channelId) { it.copy(keepUsing = value) }
}

/** Logs of the host's tools: the files under each tool folder's log/, sent as one zip archive in base64 parts. */
internal class HostLogs : LogsCollectorService {
  private fun logDir(channelId: RemoteChannelId) = File(channelId.value, "log")
  override suspend fun logExists(channelId: RemoteChannelId): Boolean = logDir(channelId).isDirectory

  override fun collectLogs(channelId: RemoteChannelId?, includeAgent: Boolean): Flow<MultipartBlobDto> = flow {
    val dir = channelId?.let(::logDir)?.takeIf { it.isDirectory }
    if (channelId != null && dir == null) {
      emit(MultipartBlobDto.ErrorDto("No logs for ${channelId.value}"))
      return@flow
    }
    val zip = ByteArrayOutputStream()
    ZipOutputStream(zip).use { out ->
      dir?.walkTopDown()?.filter { it.isFile }?.forEach { file ->
        out.putNextEntry(ZipEntry(file.relativeTo(dir).path))
        file.inputStream().use { it.copyTo(out) }
        out.closeEntry()
      }
    }
    val parts = zip.toByteArray().toList().chunked(64 * 1024)
    emit(MultipartBlobDto.BeginDto("application/zip", parts.size.toLong()))
    parts.forEach { emit(MultipartBlobDto.PartDto(Base64.getEncoder().encodeToString(it.toByteArray()))) }
    emit(MultipartBlobDto.EndDto)
  }
}

/** The stand-in unpacks its downloads straight into the tools folder and replaces nothing, so it has no download cache, backups or leftover folders to report or clean. */
internal class HostDiskUsage : DiskUsageService {
  override fun getDiskUsage(): Flow<DiskUsageDto> = flowOf(DiskUsageDto(false, false, false, 0, 0, true, 0))
  override fun getLeftoverTools(): Flow<List<LeftoverToolWithInfoDto>> = flowOf(emptyList())
  override suspend fun cleanBackups() {}
  override suspend fun cleanDownloadCache() {}
  override suspend fun cleanLeftoverDirectories(leftoverTool: LeftoverToolDto) {}
  override suspend fun cleanAllLeftoverDirectories() {}
}
