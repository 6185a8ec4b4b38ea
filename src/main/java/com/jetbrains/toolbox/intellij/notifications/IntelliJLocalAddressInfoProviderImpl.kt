/*
 * Resolves a loopback HTTP address and token for a local IntelliJ instance in one of two ways. The
 * first reads two system properties from the IDE's VM options, then reads and validates the port
 * from the named file. It stamps the result with that file's modification time. The second takes
 * the port and token from an existing IDE connection. A missing piece yields null rather than an
 * exception.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.common.datetime.EPOCH
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import java.io.IOException
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * System properties looked up in the VM options; both must be present and non-blank before an
 * address can be built.
 */
private const val TOOLBOX_NOTIFICATION_TOKEN = "toolbox.notification.token"
private const val TOOLBOX_NOTIFICATION_PORT_FILE = "toolbox.notification.portFile"

class IntelliJLocalAddressInfoProviderImpl(
  private val vmOptionsManager: VmOptionsManager,
  private val fileSystem: FileSystem,
) : IntelliJLocalAddressInfoProvider {

  private data class VmProperties(
    val token: String?,
    val portFile: Path?,
  )

  override suspend fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo? {
    // we need to make it resilient, in case the port file is not already there or we are missing the notification info
    val vmProperties = extractFromVmOptions(toolInstance) ?: return null

    val (token, portFile) = vmProperties
    if (token == null || portFile == null) {
      return null
    }

    /**
     * Unparseable or out-of-range contents make readPortFile return null, ending the lookup; read
     * failures are logged at trace level and also give null.
     */
    val port: Int = try {
      readPortFile(portFile) ?: return null
    } catch (e: IOException) {
      Logger.trace("Couldn't read port file at '$portFile': ${e.message}")
      return null
    } catch (e: Exception) {
      Logger.trace(e, "Couldn't read port file at '$portFile'")
      return null
    }
    /**
     * Metadata failures fall back to the epoch instead of failing the lookup.
     */
    val lastModified = lastModified(portFile)

    return addressInfo(port, token, lastModified)
  }

  /**
   * No file is involved here, so lastModified defaults to the epoch; missing tool information or a
   * missing token yields null.
   */
  override suspend fun fromIdeConnection(ideConnection: IdeConnection): IntelliJLocalAddressInfo? =
    ideConnection.intelliJToolInformation?.let {
      it.toolboxNotificationToken?.let { token -> addressInfo(it.builtInServerPort, token) }
    }

  private fun readPortFile(portFile: Path): Int? {
    // read port file and return value if it is an integer between 100 and 65536, otherwise return null
    // log mismatches with debug
    val rawPort = fileSystem.source(portFile).buffer().use { it.readUtf8() }
    // Trimming tolerates surrounding whitespace, so " 8080\n" gives 8080, while "80" and "65536"
    // fall outside the half-open range and yield null.
    return rawPort.trim().toIntOrNull()?.takeIf { it in 100..<65536 } ?: run {
      Logger.debug("Can't parse $portFile contents: $rawPort")
      null
    }
  }

  /**
   * Always targets IPv4 loopback over plain HTTP; a null timestamp becomes the epoch.
   */
  private fun addressInfo(port: Int, token: String, lastModified: Instant? = null) = IntelliJLocalAddressInfo(
    baseUrl = "http://127.0.0.1:$port",
    token = token,
    lastModified = lastModified ?: Instant.EPOCH,
  )

  private fun lastModified(portFile: Path): Instant {
    return try {
      // A null modification time makes !! throw, which the catch turns into the epoch like any
      // other metadata error.
      fileSystem.metadata(portFile).lastModifiedAtMillis!!.let { Instant.fromEpochMilliseconds(it) }
    } catch (e: Exception) {
      Logger.trace(e, "Couldn't read metadata for $portFile")
      Instant.EPOCH
    }
  }

  /**
   * Returns null only when the VM options path can't be resolved; absent or blank properties
   * become null fields.
   */
  private suspend fun extractFromVmOptions(toolInstance: ToolInstance): VmProperties? {
    val vmoptionsPath = toolInstance.getVmoptionsPath()
    val displayName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)

    if (vmoptionsPath == null) {
      Logger.trace("Can't resolve VM options path for $displayName")
      return null
    }

    Logger.trace("Reading VM options from $vmoptionsPath for $displayName")
    val vmOptions = vmOptionsManager.createProvider(vmoptionsPath)

    val token = vmOptions.getSystemProperty(TOOLBOX_NOTIFICATION_TOKEN)?.value?.nullIfBlank
    if (token == null) Logger.trace("No $TOOLBOX_NOTIFICATION_TOKEN property for $displayName")

    val portFile = vmOptions.getSystemProperty(TOOLBOX_NOTIFICATION_PORT_FILE)?.value?.nullIfBlank?.toPath()
    if (portFile == null) Logger.trace("No $TOOLBOX_NOTIFICATION_PORT_FILE property for $displayName")

    return VmProperties(token, portFile)
  }

}
