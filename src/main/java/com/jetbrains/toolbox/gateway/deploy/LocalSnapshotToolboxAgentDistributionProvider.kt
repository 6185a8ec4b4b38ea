/*
 * Supplies agent archives built in the local checkout and hands runtime questions to
 * JbrDistributionProvider. Each agent lookup picks a local tar.gz path, stops with an error if it
 * is absent, and returns the file URI with a hex SHA-256 of the archive's bytes. The agent build
 * string is that same checksum, so it changes whenever the archive does.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.TestUtil
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.sha256

import okio.FileSystem
import okio.Path.Companion.toOkioPath

import org.tinylog.kotlin.Logger

class LocalSnapshotToolboxAgentDistributionProvider(
  private val jbrDistributionProvider: JbrDistributionProvider,
  private val fileSystem: FileSystem,
) : AgentDistributionProvider {

  private fun resolveLocallyBuiltClient(os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo {
    val localSourcePath = when {
      // With the runtime bundled, only Linux x64 gets a path; every other pair yields null and
      // fails the check below.
      jreIncluded -> {
        // only one os and arch support jbr distribution
        if (os == OS.Linux && arch == Arch.X64) TestUtil.resolveFromCheckoutRootOrNull("cli/build/distributions/tbcli-linux-x64-legacy.tar.gz")
        else null
      }

      else -> {
        // A non-null TestUtil.localAgentPath is used before the checkout's tbcli.tar.gz.
        TestUtil.localAgentPath ?: TestUtil.resolveFromCheckoutRootOrNull("cli/build/distributions/tbcli.tar.gz")
      }
    }

    val localSource = localSourcePath?.toOkioPath()
    // Both a null path and a missing file end in error(), which throws IllegalStateException, so
    // getAgentDistribution never returns null.
    if (localSource == null || !fileSystem.exists(localSource)) {
      error(
        "Locally built Toolbox-Agent must be present on '$localSource'\n" +
        "It's automatically built for tests by cli:distTar task, so this should not happen"
      )
    }

    // The whole archive is read and hashed again on every call.
    val sha256 = fileSystem.sha256(localSource).toHex()
    val uri = localSource.toNioPath().toUri()
    val distributionInfo = DistributionInfo(uri, sha256)
    Logger.debug("Resolved agent distribution: $distributionInfo")
    return distributionInfo
  }

  override suspend fun getAgentDistribution(
    os: OS,
    arch: Arch,
    jreIncluded: Boolean
  ): DistributionInfo? {
    return resolveLocallyBuiltClient(os, arch, jreIncluded)
  }

  override suspend fun getJreDistribution(os: OS, arch: Arch): DistributionInfo? {
    return jbrDistributionProvider.getJbrDistribution(os, arch)
  }

  override suspend fun getMinimalJreMajor(os: OS, arch: Arch): Int? {
    return jbrDistributionProvider.minimalMajor
  }

  override suspend fun getAgentBuild(os: OS, arch: Arch): String? {
    // Always resolves the archive without a bundled runtime, whatever the agent request asked for.
    return resolveLocallyBuiltClient(os, arch, false).sha256
  }
}
