package com.jetbrains.toolbox.api.remoteDev.deploy

import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import java.net.URI
import java.nio.file.Path

/** Where the agent and its runtime are downloaded from. */
interface AgentDistributionProvider {
    suspend fun getAgentDistribution(os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo?
    suspend fun getJreDistribution(os: OS, arch: Arch): DistributionInfo?
    suspend fun getMinimalJreMajor(os: OS, arch: Arch): Int?
    suspend fun getAgentBuild(os: OS, arch: Arch): String?
}

/** Where a package is downloaded from ([url], also read as [uri]) and its SHA-256 checksum. */
data class DistributionInfo(val url: URI, val sha256: String) {
    val uri: URI get() = url
}

enum class DeploymentTarget { AUTO, LINUX, WINDOWS, MACOS }

/** How the agent is deployed; null means the application decides. */
data class DeploymentSettings(
    val deploymentTarget: DeploymentTarget? = null,
    val tbcliLocationOverride: String? = null,
    val useInteractiveSsh: Boolean? = null,
) {
    companion object {
        /** Everything left to the application. */
        val default: DeploymentSettings = DeploymentSettings()
    }
}

/** Adds a provider's own files to a diagnostics archive. */
interface DiagnosticInfoCollector {
    suspend fun collectAdditionalDiagnostics(logsRootFolder: Path)
}
