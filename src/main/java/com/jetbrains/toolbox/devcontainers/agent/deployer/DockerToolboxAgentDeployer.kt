/*
 * Deploys and starts a Toolbox Agent inside a Docker container, then returns the agent's auth
 * token, TCP port and jar hash. startAgent first inspects the container's image to pick a matching
 * JBR. It then starts the container, resolves a cache directory, downloads the JBR on the host and
 * extracts it into that directory. Next it copies the agent archive in and runs it with that JBR,
 * reading the connection details from the agent's output. The companion helpers turn Docker's OS
 * and architecture names into the forms used for the JBR lookup and the cache path.
 */
package com.jetbrains.toolbox.devcontainers.agent.deployer

import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.common.io.InputStreamRepeatableFlow
import com.jetbrains.toolbox.devcontainers.docker.extractTarArchiveToContainer
import com.jetbrains.toolbox.devcontainers.docker.copyRegularFileToContainer
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.homeDirectory
import com.jetbrains.toolbox.gateway.deploy.DeployUtil
import com.jetbrains.toolbox.gateway.deploy.ssh.mappedOsArch
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okio.FileSystem
import org.tinylog.kotlin.Logger
import java.nio.file.Paths
import java.util.Locale
import kotlin.time.Duration.Companion.seconds

/**
 * Every inspect, copy and exec call goes through dockerEngine; the provider resolves the agent and
 * JRE distributions, and downloadManager with fileSystem handles downloads on the host side.
 */
class DockerToolboxAgentDeployer(
    internal val dockerEngine: DockerEngine,
    private val agentDistributionProvider: AgentDistributionProvider,
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem
) {
    /**
     * @param containerId docker container id
     */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun startAgent(
        containerId: String,
        deploymentSettings: DeploymentSettings,
        forcefulDeploy: Boolean,
    ): RunningAgentData {
        // The agent distribution and build are requested for Linux x64. The distribution may be
        // null, and that is checked only after the JBR is already in the container.
        val agentDistribution =
            agentDistributionProvider.getAgentDistribution(OS.Linux, Arch.X64, false)
        val agentBuild =
            agentDistributionProvider.getAgentBuild(OS.Linux, Arch.X64)
        // Determine the OS and architecture of the container image
        val container = dockerEngine.inspectContainer(containerId)
        val imageId = container.image
        val image = dockerEngine.inspectImage(imageId)
        val imageInspection = image

        Logger.info("Docker container OS: ${imageInspection.os}, architecture: ${imageInspection.architecture}")
        // The enum name prints as declared, so an image reporting "linux" and "amd64" yields
        // systemAndArch "Linux_x86_64".
        val os = imageInspection.os.asSupportedOs()
        val architecture = imageInspection.architecture.normalizeArchitecture()
        val systemAndArch = "${os}_$architecture"
        Logger.info("Using $systemAndArch to download JBR for $containerId")
        // Takes the first mappedOsArch entry whose value equals systemAndArch exactly and asks for
        // a JRE using that entry's key pair as OS and arch. If no entry matches, or no
        // distribution comes back, this ends in an error.
        val (url, sha256) = mappedOsArch.entries.firstOrNull { it.value == systemAndArch }
            ?.let { (osArch, _) -> agentDistributionProvider.getJreDistribution(osArch.first, osArch.second) }
            ?.let { dist -> dist.uri to dist.sha256 }
            ?: error("Combination of $os and $architecture is not supported")
        Logger.info("JBR download url: $url")

        // The container must be running before homeDirectory and the mkdir exec, which both
        // execute commands inside it.
        dockerEngine.startContainer(containerId)

        val homeDirectory = dockerEngine.homeDirectory(containerId)
        Logger.info("Home directory for the user in $containerId: ${homeDirectory ?: "<unable to determine>"}")

        val overriddenCacheDir: String? = deploymentSettings.tbcliLocationOverride
        if (overriddenCacheDir != null) {
            Logger.info("Toolbox Agent cache directory overridden to $overriddenCacheDir")
        }

        // An override from the deployment settings wins; otherwise the path is derived from the
        // home directory, or is "/tmp" when the home is unknown.
        val cacheDir: String = overriddenCacheDir ?: getCacheDir(homeDirectory, os)
        Logger.info("Ensure cache directory $cacheDir exists in the container")
        ensureDirectoryExistsInContainer(containerId, cacheDir)

        // The returned value is the extracted JBR root, so java is found at its bin/java.
        val jbrPathInContainer: String = downloadAndExtractJbrToContainer(containerId, url.toString(), sha256, cacheDir)

        agentDistribution ?: error("Toolbox agent ${agentBuild} is unavailable")
        val cliHash = agentDistribution.sha256
        Logger.info("Toolbox Agent: version = $agentBuild, sha256 = ($cliHash)")

        if (agentDistribution.uri.scheme == "file") {
            // The local agent archive is copied into cacheDir as "tbcli-<build>.tar.gz", and the
            // returned in-container path is what java runs as the jar.
            val cliPath = coroutineScope {
                Paths.get(agentDistribution.uri).copyRegularFileToContainer(
                    dockerEngine = dockerEngine,
                    containerId = containerId,
                    targetDir = cacheDir,
                    targetName = "tbcli-$agentBuild.tar.gz",
                    this@coroutineScope
                )
            }

            // Execute the Toolbox Agent installer task
            val javaPath = "$jbrPathInContainer/bin/java"
            // Runs the agent-proxy subcommand; "--force-deploy" is appended only when
            // forcefulDeploy is true.
            val toolboxAgentCommand: List<String> = listOf(
                javaPath, "-Dfile.encoding=UTF-8", "-jar", cliPath, "agent-proxy", *buildList {
                    if (forcefulDeploy) {
                        add("--force-deploy")
                    }
                }.toTypedArray()
            )
            delay(2.seconds)

            // The java path, archive path and archive sha256 are handed to the agent process
            // through these environment variables.
            val map = mapOf(
                "TB_JAVA_PATH" to javaPath,
                "TB_CLI_PATH" to cliPath,
                "TB_CLI_HASH" to cliHash
            )
            // combineStderr merges stderr into inputStream, so the result line is searched for in
            // both outputs.
            val process: Process = dockerEngine.exec(
                containerId = containerId,
                command = toolboxAgentCommand,
                workingDirectory = cacheDir,
                environment = map,
                combineStderr = true,
            )
            val stdoutFlow = InputStreamRepeatableFlow("$containerId deploy reader", process.inputStream)

            // Reads output lines until the first one starting with "~RESULT: " and parses the
            // remainder as ConnectionDetails JSON. A TCP listenOn supplies the returned port; a
            // non-TCP listener, or a stream that ends without such a line, raises an error.
            return stdoutFlow.flow.firstOrNull { line ->
                line.startsWith("~RESULT: ")
            }?.let { line ->
                val jsonString = line.removePrefix("~RESULT: ")
                val details = Json.decodeFromString<ConnectionDetails>(jsonString)
                val tcpListenOn = details.listenOn as? ListenOn.Tcp
                    ?: error("Toolbox Agent doesn't listen on TCP port")
                RunningAgentData(
                    jarHash = cliHash,
                    authToken = details.authToken,
                    tcpPort = tcpListenOn.port
                )
            } ?: error("Failed to get connection details from Docker container")
        }

        TODO("We need to download the Toolbox Client anyway")
    }

    private suspend fun downloadAndExtractJbrToContainer(containerId: String, url: String, sha256: String, targetPath: String): String {
        // Joins the first 10 characters of the hash with the URL's last path segment, e.g.
        // "abcdef1234-jbr.tar.gz"; a hash shorter than 10 characters makes substring throw.
        val fileName = "${sha256.substring(0, 10)}-${url.substringAfterLast('/')}"
        val pathToDownload = downloadManager.downloadDirectory.resolve(fileName)
        Logger.info("Request to download $url ($sha256) to $pathToDownload")
        DeployUtil.downloadFile(fileSystem, downloadManager, url, sha256, pathToDownload)

        pathToDownload.toNioPath().extractTarArchiveToContainer(
            dockerEngine,
            containerId,
            targetPath
        )
        // Assumes the archive's top-level directory is named like the file minus ".tar.gz": url
        // ".../jbr_x64.tar.gz" with targetPath "/tmp" returns "/tmp/jbr_x64".
        val rootEntryName = url.substringAfterLast('/').removeSuffix(".tar.gz")
        return "$targetPath/$rootEntryName"
    }

    private suspend fun ensureDirectoryExistsInContainer(containerId: String, path: String) {
        // waitFor blocks a thread, so the exec runs on Dispatchers.IO; "mkdir -p" creates any
        // missing parents and succeeds when the directory already exists.
        withContext(Dispatchers.IO) {
            dockerEngine.exec(
                containerId = containerId,
                command = listOf("mkdir", "-p", path)
            ).waitFor()
        }
    }

    /**
     * The enum names appear verbatim in systemAndArch and select the cache layout in getCacheDir.
     */
    private enum class SupportedOs {
        Linux,
        Darwin
    }

    companion object {
        /**
         * Matching ignores case, so "Linux" and "LINUX" both map to Linux; any other value, such
         * as "windows", throws IllegalStateException.
         */
        private fun String.asSupportedOs(): SupportedOs = when (lowercase()) {
            "linux" -> SupportedOs.Linux
            "darwin" -> SupportedOs.Darwin
            else -> error("Unsupported OS: $this")
        }

        /**
         * Docker reports "arm64" and "amd64" where `uname -m` (and [mappedOsArch]) use "aarch64"
         * and "x86_64". Other values pass through lowercased.
         */
        private fun String.normalizeArchitecture(): String {
            val lowercasedArch = lowercase(Locale.getDefault())

            return when (lowercasedArch) {
                "arm64" -> "aarch64"
                "amd64" -> "x86_64"
                else -> lowercasedArch
            }
        }

        /**
         * For example, home "/home/dev" on Linux gives
         * "/home/dev/.cache/JetBrains/Toolbox-CLI-dist", and a null home gives "/tmp" for either
         * OS.
         */
        private fun getCacheDir(home: String?, os: SupportedOs): String {
            if (home == null) {
                return "/tmp"
            }
            return when (os) {
                SupportedOs.Linux -> "$home/.cache/JetBrains/Toolbox-CLI-dist"
                SupportedOs.Darwin -> "$home/Library/Caches/JetBrains/Toolbox-CLI-dist"
            }
        }
    }
}
