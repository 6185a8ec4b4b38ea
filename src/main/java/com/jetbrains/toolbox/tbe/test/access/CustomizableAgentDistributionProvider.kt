/*
 * Picks, on each call to any of the four provider methods, which agent distribution provider to
 * delegate to, then forwards the call unchanged. A forced downloadable agent build number that is
 * not BuildNumber.ZERO is checked first. Failing that, a non-null TestUtil.localAgentPath selects
 * the local snapshot provider. Otherwise the Koin definition named "defaultAgentProvider" is used.
 * All dependencies come from the global Koin context, so Koin must be started before any method is
 * called.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.TestUtil
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tbe.test.access.api.forcedDownloadableAgentBinaryVersion
import okio.FileSystem
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.tinylog.kotlin.Logger

class CustomizableAgentDistributionProvider : AgentDistributionProvider {
    init {
        Logger.info("Initializing ${this::class.java.name}")
    }

    /**
     * Builds the delegate again on every call and caches nothing, so changing the forced version
     * or local path between calls switches providers; the first two branches construct new
     * provider objects from dependencies resolved in Koin.
     */
    fun getDistributionProvider(): AgentDistributionProvider {
        val scope = GlobalContext.get()
        // This check runs before the local path check, so a forced version wins even when a local
        // agent path is also set; BuildNumber.ZERO is treated as "not forced".
        return if (forcedDownloadableAgentBinaryVersion != BuildNumber.ZERO) {
            Logger.info("Forcing to use downloadable agent binary version: ${forcedDownloadableAgentBinaryVersion.toString()}")
            val downloadManager = scope.get<DownloadManager>()
            val snackbarManager = scope.get<SnackbarManager>()
            val buildNumber = forcedDownloadableAgentBinaryVersion
            val jbrDistributionProvider = scope.get<JbrDistributionProvider>()
            DownloadableToolboxAgentDistributionProvider(
                downloadManager,
                snackbarManager,
                buildNumber,
                jbrDistributionProvider
            )
        } else if (TestUtil.localAgentPath != null) {
            Logger.info("Forcing to use local snapshot agent binary")
            val jbrDistributionProvider = scope.get<JbrDistributionProvider>()
            val fileSystem = scope.get<FileSystem>()
            LocalSnapshotToolboxAgentDistributionProvider(jbrDistributionProvider, fileSystem)
        } else {
            Logger.info("Using default logic for resolving agent distribution provider")
            // Resolved by qualifier; if this class itself were registered under that name, the
            // lookup would return it and each call would recurse into getDistributionProvider.
            scope.get<AgentDistributionProvider>(named("defaultAgentProvider"))
        }
    }

    /**
     * Each override resolves the delegate anew and returns whatever it returns, including null
     * results.
     */
    override suspend fun getAgentDistribution(
        os: OS,
        arch: Arch,
        jreIncluded: Boolean
    ) = getDistributionProvider().getAgentDistribution(os, arch, jreIncluded)

    override suspend fun getJreDistribution(os: OS, arch: Arch): DistributionInfo? =
        getDistributionProvider().getJreDistribution(os, arch)

    override suspend fun getMinimalJreMajor(os: OS, arch: Arch): Int? =
        getDistributionProvider().getMinimalJreMajor(os, arch)

    override suspend fun getAgentBuild(os: OS, arch: Arch): String? =
        getDistributionProvider().getAgentBuild(os, arch)
}
