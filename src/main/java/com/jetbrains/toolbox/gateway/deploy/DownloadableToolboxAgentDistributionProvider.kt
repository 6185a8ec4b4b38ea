/*
 * Resolves where to download the Toolbox agent CLI archive and its SHA-256 checksum for a given
 * OS, architecture and build, and passes JRE questions on to the JBR provider. The archive URL is
 * built from CLI-style OS and architecture names plus the build number. The code then fetches the
 * URL's ".sha256" companion file, trying up to five times with exponential backoff. A 404 stops
 * the retries at once, while other failures and exceptions retry. On success the trimmed checksum
 * and archive URI become a DistributionInfo; otherwise the snackbar, if any, reports the build as
 * unavailable and null is returned.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import java.net.URI
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

class DownloadableToolboxAgentDistributionProvider(private val downloadManager: DownloadManager,
                                                   private val snackbarManager: SnackbarManager? = null,
                                                   private val buildNumber: BuildNumber = Build.buildNumber,
                                                   private val jbrDistributionProvider: JbrDistributionProvider) :
  AgentDistributionProvider {
  companion object {
    // The system property "toolbox.agent.downloadRoot" points the download at another server (a local stand-in).
    private val AGENT_DOWNLOAD_ROOT = System.getProperty("toolbox.agent.downloadRoot")?.takeIf { it.isNotBlank() } ?: "https://download.jetbrains.com/toolbox/agent/"
    /**
     * Sentinel the retry loop stores on a 404 so it stops; after the loop it is handled like a
     * failure.
     */
    private const val AGENT_NOT_FOUND_CONTENT = "AGENT_NOT_FOUND"

    val commonArgs = listOf("--structured-logging", "agent")
  }

  private fun osNameForCli(os: OS) = when (os) {
    OS.Windows -> "win32"
    OS.Linux -> "linux"
    OS.MacOS -> "mac"
  }

  private fun archNameForCli(arch: Arch) = when (arch) {
    Arch.X64 -> "x64"
    Arch.ARM64 -> "aarch64"
  }


  private suspend fun resolveDownloadableClient(build: BuildNumber, os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo? {
    // The CLI names give a system string, e.g. Linux on ARM64 becomes "linux-aarch64".
    val system = "${osNameForCli(os)}-${archNameForCli(arch)}"
    val withJreIncludedSuffix = if (jreIncluded) "" else "-nojre"
    // For example, build "1.0" on linux-x64 without a JRE gives
    // "tbcli-linux-x64-1.0-nojre.tar.gz".
    val artifactName = "tbcli-$system-${build.value}$withJreIncludedSuffix.tar.gz"
    // Trimming trailing slashes avoids a double slash whether or not the configured root ends with
    // one.
    val source = AGENT_DOWNLOAD_ROOT.trimEnd('/') + "/$artifactName"

    val sourceURL = URI(source)

    val shaSource = "$source.sha256"
    val maxRetries = 5
    var attempts = 0
    var timeout = 1.seconds

    var shaContent : String? = null


    while (attempts < maxRetries) {
      shaContent = try {
        Logger.debug("Downloading toolbox agent from URL $source")
        val session = downloadManager.createSession()
        val (result, content) = session.getAsync(shaSource, 1000L * 1000L)
        val decodedContents = content.toString(Charsets.UTF_8)

        if (!result.isSuccessful) {
          if (result is DownloadResult.Failed && result.code == 404) {
            Logger.info("Toolbox Agent version $build was not found (404) on $source, will not try again")
            AGENT_NOT_FOUND_CONTENT
          } else {
            val errorMessage = when (result) {
              is DownloadResult.Failed -> "Request failed: ${result.error}"
              is DownloadResult.NotConnected -> "Request failed: ${result.error}"
              is DownloadResult.Cancelled -> "Request has been cancelled"
              else -> result.toString()
            }
            Logger.info("Couldn't retrieve Toolbox Agent version from $source: $errorMessage")
            null
          }
        } else {
          // The trimmed body is used as the checksum as is, with no format check.
          decodedContents.trim()
        }
      } catch (e: Exception) {
        Logger.warn(e, "Couldn't retrieve Toolbox Agent version from $source")
        null
      }

      // Any non-null value, including the 404 sentinel, ends the loop. Otherwise the waits are 1s,
      // 2s, 4s, 8s and 16s, so five failures take about 31s, counting a delay after the last
      // attempt too.
      if (shaContent != null) {
        break
      }
      // Exponential backoff (wait 2^n * initialDelay)
      delay(timeout * (2.0.pow(attempts)))
      attempts++
    }

    // Both exhausted retries and a 404 end in the same notification and a null result.
    if (shaContent == null || shaContent == AGENT_NOT_FOUND_CONTENT) {
      snackbarManager?.toolboxAgentBuildUnavailable(build.value)
      return null
    }
    val info = DistributionInfo(sourceURL, shaContent)
    Logger.debug("Resolved agent distribution: $info")
    return info
  }

  /**
   * Always resolves the build number given to the constructor, whatever the caller's platform.
   */
  override suspend fun getAgentDistribution(os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo? {
    return resolveDownloadableClient(buildNumber, os, arch, jreIncluded)
  }

  override suspend fun getJreDistribution(os: OS, arch: Arch): DistributionInfo? {
    return jbrDistributionProvider.getJbrDistribution(os, arch)
  }

  override suspend fun getMinimalJreMajor(os: OS, arch: Arch): Int? {
    // The os and arch are ignored; the JBR provider's single minimal major is returned.
    return jbrDistributionProvider.minimalMajor
  }

  /**
   * Reports the configured build without checking that it can be downloaded.
   */
  override suspend fun getAgentBuild(os: OS, arch: Arch): String? = buildNumber.value

}
