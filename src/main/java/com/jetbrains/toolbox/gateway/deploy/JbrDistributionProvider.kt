package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.network.DownloadManager

import java.net.URI

import org.tinylog.kotlin.Logger

class JbrDistributionProvider(private val downloadManager: DownloadManager) {
  companion object {
    /**
     * The system property "toolbox.jbr.downloadRoot" points the download at another server (a local stand-in),
     * which serves each archive under its own name and its sha256 beside it (`<archive>.sha256`).
     */
    private val jbrDownloadRoot get() = System.getProperty("toolbox.jbr.downloadRoot")?.takeIf { it.isNotBlank() }

    /**
     * Both values are interpolated into every URL below, so changing either means replacing all
     * six sha256 values, since each hash matches exactly one archive.
     */
    val jbrPrefix = "jbr-21.0.3"

    val jbrSuffix = "b509.11"
  }

  /**
   * Mapping for OS and ARCH corresponding urls and checksums
   **/
  val allJbrDistributions: Map<Pair<OS, Arch>, DistributionInfo> = mapOf(
    (OS.Linux to Arch.X64) to DistributionInfo(
      url = URI("https://cache-redirector.jetbrains.com/intellij-jbr/$jbrPrefix-linux-x64-$jbrSuffix.tar.gz"),
      sha256 = "2468eb36ed30f2d579d6a0141adcf361ab1b8f6eb70f5817d94bb339e99505de"
    ),
    (OS.Linux to Arch.ARM64) to DistributionInfo(
      url = URI("https://cache-redirector.jetbrains.com/intellij-jbr/$jbrPrefix-linux-aarch64-$jbrSuffix.tar.gz"),
      sha256 = "9121b55cb2587d17214e4bfbed698ae0cc7a28fb9c7b01dff8be132ceb2ac25a"
    ),
    (OS.MacOS to Arch.X64) to DistributionInfo(
      url = URI("https://cache-redirector.jetbrains.com/intellij-jbr/$jbrPrefix-osx-x64-$jbrSuffix.tar.gz"),
      sha256 = "20b99aa1cef0c1e6e306bccc5ae94eb024b95fe98d7dd731b5fbd4e1bd5e2d6f"
    ),
    (OS.MacOS to Arch.ARM64) to DistributionInfo(
      url = URI("https://cache-redirector.jetbrains.com/intellij-jbr/$jbrPrefix-osx-aarch64-$jbrSuffix.tar.gz"),
      sha256 = "5bfe658237009587321f3a212674e5f60b332d546f537f4b5cf772db24a462f2"
    ),
    (OS.Windows to Arch.X64) to DistributionInfo(
      url = URI("https://cache-redirector.jetbrains.com/intellij-jbr/$jbrPrefix-windows-x64-$jbrSuffix.tar.gz"),
      sha256 = "d139e389f71675b9349db13c4bf55877a0ae25dd9325d416a5e063b9d8bbabc2"
    ),
    (OS.Windows to Arch.ARM64) to DistributionInfo(
      url = URI("https://cache-redirector.jetbrains.com/intellij-jbr/$jbrPrefix-windows-aarch64-$jbrSuffix.tar.gz"),
      sha256 = "33adfb1dcb6759e4c9dab198094e601724caa04addb84b853f3371ed4d4b71c0",
    ),
  )

  /**
   * Currently, we use java version 21
   */
  val minimalMajor = 21

  /**
   * Returns null for any OS/arch pair not among the six Linux, macOS and Windows x64/ARM64
   * entries, and, from a configured root, when its checksum file can't be had.
   */
  suspend fun getJbrDistribution(os: OS, arch: Arch): DistributionInfo? {
    val distribution = allJbrDistributions[os to arch] ?: return null
    val root = jbrDownloadRoot ?: return distribution
    val source = root.trimEnd('/') + "/" + distribution.url.path.substringAfterLast('/')
    val (result, content) = downloadManager.createSession().getAsync("$source.sha256", 1000L)
    if (!result.isSuccessful) {
      Logger.info("Couldn't retrieve the runtime's checksum from $source.sha256: $result")
      return null
    }
    return DistributionInfo(URI(source), content.toString(Charsets.UTF_8).trim())
  }
}
