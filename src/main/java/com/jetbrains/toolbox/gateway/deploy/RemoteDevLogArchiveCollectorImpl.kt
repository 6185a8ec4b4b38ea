/*
 * Builds one zip archive of diagnostics and logs for a development environment and returns its
 * path, optionally opening it through OS integration. The public entry point resolves the provider
 * and environment, then the private collectAllLogs fills a temporary directory with provider and
 * environment diagnostics and, when a channel is given, the matching local client's logs. That
 * directory is zipped together with local log files and, if the environment descriptor permits,
 * the host's logs. The temporary directory is removed in a finally block, while the zip beside it
 * is kept.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.common.io.Compressor
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.gateway.utils.DtoMappers.withMimeAndInputStream
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId

import java.io.ByteArrayOutputStream
import java.io.PrintWriter
import java.nio.file.Files
import java.util.concurrent.CancellationException

import kotlin.text.Charsets

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

internal class RemoteDevLogArchiveCollectorImpl(
    private val fileSystem: FileSystem,
    private val counterpartManager: ToolCounterpartManager,
    private val toolLogCollector: ToolLogCollector,
    private val environmentManager: DevEnvironmentManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val logDirectory: Path,
    private val logFilePrefix: String,
    private val fileUtils: FileUtils
) : RemoteDevLogArchiveCollector {

  /**
   * Throws IllegalStateException with the given message when the provider or environment cannot be
   * found; a null channel stays null after mapping, so no client logs are gathered.
   */
  override suspend fun collectAllLogs(environmentId: DevEnvironmentId, remoteChannelId: ChannelId?, showFile: Boolean): Path {
    val provider = checkNotNull(environmentManager.findProvider(environmentId.providerId)) { "Provider not found" }
    val environment = checkNotNull(environmentId.let { environmentManager.findEnvironment(it) }) { "Environment not found" }
    val channelIdMapped = remoteChannelId?.value?.toRemote()
    val path = collectAllLogs(provider, environment, channelIdMapped)
    if (showFile) osIntegrationManager.openPath(path)
    return path
  }

  /**
   * Returns true only when raw interfaces exist, a descriptor manager is obtained for their
   * connection scope and the descriptor's tools allow log collection; every other path yields
   * false and host logs are left out.
   */
  private suspend fun hostLogCollectionAllowed(environment: DevEnvironment): Boolean {
    val rawInterfaces: RawInterfaces? = environment.rawInterfaces.value
    if (rawInterfaces != null) {
      val manager = rawInterfaces.getEnvironmentDescriptorManager(rawInterfaces.connectionScope)
      if (manager != null) {
        return manager.withEnvironmentDescriptor { it.tools.allowLogCollection }
      }
    }
    return false
  }

  private suspend fun collectAllLogs(
    provider: DevEnvironmentProvider,
    environment: DevEnvironment,
    channelId: RemoteChannelId?,
  ): Path {
    val environmentId = environment.id

    Logger.info(
      "Starting log collection for " +
       "$environmentId, channel $channelId"
    )

    // Despite its name this is a directory; it becomes the root whose contents are zipped.
    val tempZipArchive = fileUtils.createTempDirectory("tbx-logs")
    try {
      collectDiagnosticLogs(provider, environment, environmentId, tempZipArchive)

      // Client logs go into a separate "Client" subfolder so they stay apart from the diagnostics
      // written to the root.
      channelId?.let {
        val clientLogs = tempZipArchive / "Client"
        fileSystem.createDirectory(clientLogs)
        collectLocalLog(
          environmentId = environmentId,
          interfaces = environment.rawInterfaces.value,
          remoteChannelId = it,
          targetDirectory = clientLogs
        )
      }
      // For a temp directory /tmp/tbx-logs123 the result is /tmp/tbx-logs123.zip; it lies outside
      // the directory, so the finally block does not delete it.
      val resulZipArchive = tempZipArchive.parent!! / (tempZipArchive.name + ".zip")

      Logger.info("Starting zipping logs for $environmentId")
      fileSystem.write(resulZipArchive) {
        // Everything is added to one open compressor: the populated temp directory first, then
        // local logs, then host logs streamed in directly.
        Compressor.Zip(outputStream()).withLevel(6).use {
          it.addDirectory(tempZipArchive.toNioPath())
          localLogsWithBackups().forEach { (relativePath, absolutePath) ->
            it.addFile(relativePath, absolutePath.toNioPath())
          }

          if (hostLogCollectionAllowed(environment)) {
            collectRemoteLog(environment, channelId, it)
          }
        }
      }

      Logger.info("Log collection done for $environmentId, result is at $resulZipArchive")
      return resulZipArchive
    } finally {
      fileSystem.deleteRecursively(tempZipArchive)
    }
  }

  /**
   * The sequence is lazy, so the directory streams open only while the zip writer iterates it. The
   * glob keeps names starting with the prefix, and the regular-file check skips directories.
   */
  private fun localLogsWithBackups(): Sequence<Pair<String, Path>> {
    val fileFilter = "${logFilePrefix}*"
    Logger.debug("Detecting local logs in $logDirectory that matching $fileFilter")
    return sequence {
      Files.newDirectoryStream(
        logDirectory.toNioPath(),
        fileFilter
      ).use { stream ->
        stream.forEach { file ->
          val logFile = file.toOkioPath()
          if (fileSystem.metadata(logFile).isRegularFile) {
            Logger.debug("Detected log file $logFile")
            // replace swaps every occurrence of the prefix, so with prefix "toolbox" the file
            // "toolbox.1.log" is stored as "Toolbox.1.log".
            yield(logFile.name.replace(logFilePrefix, "Toolbox") to logFile)
          }
        }
      }

      // Files from the optional secondary directory are stored under "secondary" with the prefix
      // replaced by "Toolbox-Agent", for example "toolbox.log" becomes "Toolbox-Agent.log" there.
      val secondaryLogsDirectory = logDirectory / "secondary"
      if (fileSystem.exists(secondaryLogsDirectory)) {
        Files.newDirectoryStream(
          secondaryLogsDirectory.toNioPath(),
          fileFilter
        ).use { stream ->
          stream.forEach { file ->
            val logFile = file.toOkioPath()
            if (fileSystem.metadata(logFile).isRegularFile) {
              Logger.debug("Detected secondary log file $logFile")
              yield((("secondary".toPath() / logFile.name.replace(logFilePrefix, "Toolbox-Agent")).toString()) to logFile)
            }
          }
        }
      }
    }
  }

  private suspend fun collectDiagnosticLogs(
    provider: DevEnvironmentProvider,
    environment: DevEnvironment,
    environmentId: DevEnvironmentId,
    tempZipArchive: Path,
  ) {
    Logger.info("Collecting provider diagnostics for $environmentId")
    // Both collectors are optional; a null collector is skipped without logging a problem, and
    // each writes into the temp directory.
    provider.diagnosticInfoCollector?.collectAdditionalDiagnostics(tempZipArchive.toNioPath())

    Logger.info("Collecting environment diagnostics for $environmentId")
    environment.diagnosticInfoCollector?.collectAdditionalDiagnostics(tempZipArchive.toNioPath())
  }

  private suspend fun collectLocalLog(
    environmentId: DevEnvironmentId,
    interfaces: RawInterfaces?,
    remoteChannelId: RemoteChannelId,
    targetDirectory: Path,
  ) {
    Logger.info("Collecting client logs for $environmentId")
    // Missing interfaces or an unknown remote tool only log an error, so the archive is still
    // produced without client logs.
    if (interfaces == null) {
      Logger.error("Couldn't contact with the remote side")
      return
    }

    val toolService = interfaces.remoteToolService
    val remoteTool = toolService.getToolInfo(remoteChannelId)
    if (remoteTool == null) {
      Logger.error("Couldn't find the tool with channelId: $remoteChannelId on the remote side")
      return
    }

    // The remote tool's pair is turned into a build descriptor and matched against a compatible
    // local counterpart; no match returns silently.
    val localTool = counterpartManager.findTool(
      ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(remoteTool.first, remoteTool.second))
    )
    if (localTool == null) {
      return
    }

    Logger.info("Local client for $environmentId has channelId $localTool")
    toolLogCollector.collectLogsForChannel(localTool.value, targetDirectory)
  }

  private suspend fun collectRemoteLog(
    environment: DevEnvironment,
    channelId: RemoteChannelId?,
    compressor: Compressor,
  ) {
    try {
      // Returns without adding anything when there are no raw interfaces or the environment offers
      // no logs service.
      val rpc: LogsCollectorService = (environment.rawInterfaces.value ?: return).logsCollectorService ?: return

      Logger.info("Collecting remote logs for ${environment.id}")
      val logsZip = rpc.collectLogs(channelId, true)

      Logger.info("Fetched remote logs zip for ${environment.id}, repacking")
      // Entries of the fetched remote zip are copied into this archive under "Host".
      logsZip.withMimeAndInputStream { _, logZipContents ->
        compressor.addAllFromZip(logZipContents, "Host")
      }
    } catch (e: Throwable) {
      // A cancellation of this coroutine is propagated; any other failure is stored in the archive
      if (e is CancellationException && !currentCoroutineContext().isActive) {
        throw e
      }
      // The stack trace is rendered as UTF-8 in memory and stored as a file, so a failed remote
      // fetch still leaves a complete archive; a CancellationException raised while the coroutine
      // is still active is handled the same way.
      val errorInfo = ByteArrayOutputStream()
      PrintWriter(errorInfo, false, Charsets.UTF_8).use {
        e.printStackTrace(it)
        it.flush()
      }
      compressor.addFile("remote-log-collection-error.log", errorInfo.toByteArray())
    }
  }
}
