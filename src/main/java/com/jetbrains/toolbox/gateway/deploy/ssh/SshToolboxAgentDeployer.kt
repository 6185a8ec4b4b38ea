/*
 * Deploys and starts the Toolbox Agent on a remote host over SSH. startAgent gathers agent and JRE
 * distributions for every OS/architecture pair. It turns them into deploy-script variables and a
 * table that maps each downloadable URL to its SHA-256, then runs deployEverything and retries
 * once when a redeploy is requested. The deploy process is driven through its input: a bootstrap
 * one-liner and a printf-encoded POSIX script, or a PowerShell script on Windows hosts, plus
 * replies to download requests, which are answered by fetching files locally and uploading them.
 * Shared atomics carry the host type, exit code, main instance pid and redeploy message between
 * the output reader and the error mapping that runs after output ends.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.extensions.filterNotNullValues
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.gateway.deploy.DeployUtil
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.ssh.awaitOrKill
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.openssh.SshException
import java.net.URI
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Matches a PowerShell 7 version banner; the output reader applies the same pattern inline to flag
 * PowerShell Core.
 */
private const val MAY_BE_POWERSHELL_CORE_REGEX = "PowerShell 7.(.*)"

/**
 * Suffix appended to per-platform script variable names; for example (OS.Linux, Arch.ARM64) yields
 * cli_url_Linux_aarch64. These six pairs are the same ones startAgent builds, and also the keys
 * used for JRE lookups.
 */
internal val mappedOsArch = mapOf(
  (OS.Linux to Arch.X64) to "Linux_x86_64",
  (OS.Linux to Arch.ARM64) to "Linux_aarch64",
  (OS.Windows to Arch.X64) to "Windows_AMD64",
  (OS.Windows to Arch.ARM64) to "Windows_ARM64",
  (OS.MacOS to Arch.X64) to "Darwin_x86_64",
  (OS.MacOS to Arch.ARM64) to "Darwin_arm64"
)

/**
 * Holds the local file system, the source of agent and JRE distributions, and the download manager
 * used for files the remote deploy requests; expectedFreeDiskSpaceMB reaches the script as
 * min_free_mb.
 */
class SshToolboxAgentDeployer(
    private val fileSystem: FileSystem,
    private val agentDistributionProvider: AgentDistributionProvider,
    private val downloadManager: DownloadManager,
    private val expectedFreeDiskSpaceMB: Int = 200
) {

    /**
     * Starts the Toolbox Agent on an established SSH connection.
     *
     * This method:
     * 1. Collects the agent and JRE distributions and prepares the deploy variables
     * 2. Runs the deploy on the remote host, retrying once if a re-deploy is requested
     * 3. Returns connection details for the Toolbox Agent
     *
     * @param sshConnection The established SSH connection
     * @param deploymentSettings Settings for deployment (agent cache location, etc.)
     * @param agentConnectionScope Coroutine scope for the agent connection
     * @param agentState State flow to update the agent state
     * @param descriptionState State flow to update environment description
     * @param environmentId Unique identifier for this environment
     * @param forcefulDeploy Whether to forcefully deploy the agent
     * @return Details about the running Toolbox Agent
     */
    suspend fun startAgent(
        sshConnection: SshConnection,
        deploymentSettings: DeploymentSettings,
        agentConnectionScope: CoroutineScope,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        environmentId: String,
        forcefulDeploy: Boolean,
    ): RunningAgentData {

        // Clears the environment description to an empty general message before the deploy starts
        // reporting progress.
        descriptionState.value = EnvironmentDescription.General(notr(""))


        // Get agent distributions for all supported OS/architecture combinations
        val osArchPairs = listOf(OS.Linux, OS.Windows, OS.MacOS).flatMap { osType ->
            listOf(osType to Arch.X64, osType to Arch.ARM64)
        }

        // A pair may have no distribution; prepareVariablesToSet then sets only its version
        // variable.
        val agentDistributions = osArchPairs.associateWith { (osType, arch) ->
            agentDistributionProvider.getAgentDistribution(osType, arch, false)
        }
        // Every pair needs a build entry here, because prepareVariablesToSet reads it with !!.
        val agentBuilds = osArchPairs.associateWith { (osType, arch) ->
            agentDistributionProvider.getAgentBuild(osType, arch)
        }

        // Ten random bytes hex-encoded give a 20-character name plus .bat, passed to the script as
        // run_script_name.
        val runScriptName = Random.Default.nextBytes(10).toHex() + ".bat"

        // Get JBR distributions for supported platforms
        val jreDistributions = mappedOsArch.keys.associateWith { (osType, arch) ->
            val jbr = agentDistributionProvider.getJreDistribution(osType, arch)
            if (jbr == null) {
                Logger.warn("Couldn't find JRE distribution for $osType, $arch.")
            }
            jbr
        }.filterNotNullValues()

        // variablesToSet becomes the script header. possibleUrlsToDownload maps each remote URL to
        // its SHA-256, and handleDownloadRequest serves only URLs listed there.
        var (variablesToSet, possibleUrlsToDownload) = prepareVariablesToSet(
            forcefulDeploy,
            deploymentSettings,
            agentDistributions,
            agentBuilds,
            runScriptName,
            jreDistributions
        )

        // A missing target is treated as AUTO.
        var deploymentTarget = deploymentSettings.deploymentTarget ?: DeploymentTarget.AUTO

        // Starts as Windows only for an explicit WINDOWS target; the atomic lets later readers,
        // such as the kill action, see the current value.
        var isWindowsHost = AtomicBoolean(deploymentTarget == DeploymentTarget.WINDOWS)

        // These cells are created once and shared by both deploy attempts; the redeploy message is
        // cleared when it is thrown.
        val shouldRedeployMessage = AtomicReference<String?>()
        // Int.MAX_VALUE means no ~EXIT-CODE line was seen, in which case the process's own exit
        // code is used for error mapping.
        val exitCode = AtomicInteger(Integer.MAX_VALUE)
        // -1 means no main instance pid was reported, so no error carries a kill action.
        val mainInstancePid = AtomicLong(-1)
        val mayBePowershellCore = Ref.BooleanRef()


        // A ShouldRedeployException from the first attempt causes exactly one more attempt with
        // the same variables and URL table. An SshException from the first attempt is rethrown as
        // a ConnectionError.
        var (command, connectionDetails) = try {
            deployEverything(
                deploymentSettings,
                isWindowsHost,
                sshConnection,
                agentConnectionScope,
                environmentId,
                deploymentTarget,
                shouldRedeployMessage,
                variablesToSet,
                mayBePowershellCore,
                exitCode,
                mainInstancePid,
                possibleUrlsToDownload,
                agentState,
                descriptionState
            )
        } catch (e: ShouldRedeployException) {
            Logger.debug(e, "Restarting the deploy for environment: $environmentId")

            deployEverything(
                deploymentSettings,
                isWindowsHost,
                sshConnection,
                agentConnectionScope,
                environmentId,
                deploymentTarget,
                shouldRedeployMessage,
                variablesToSet,
                mayBePowershellCore,
                exitCode,
                mainInstancePid,
                possibleUrlsToDownload,
                agentState,
                descriptionState
            )
        } catch (e: SshException) {
            throw ConnectionError.fromSshException(e)
        }
        return RunningAgentData(command, connectionDetails!!)
    }

    // Precompile regex patterns for better performance
    private val windowsEscapeSequencesRegex =
        "\\u001b[\\[\\]]\\??([0-9]*;?)*[a-zA-Z]?".toRegex(RegexOption.IGNORE_CASE)
    // Matches a fragment such as ;C:\Windows\system32\cmd.exe or the conhost.exe equivalent,
    // case-insensitively.
    private val windowsConhostCmdRegex =
        ";[a-z]:\\\\[a-z0-9]+\\\\system32\\\\(?:cmd|conhost)\\.exe".toRegex(RegexOption.IGNORE_CASE)
    // Characters below the space code point, such as CR, TAB and BEL, are filtered out.
    private val WINDOWS_1252_WHITESPACE = ' '.code

    // Keeps the text after the first backspace, or the whole line if there is none. It removes the
    // cmd/conhost path before escape sequences, because the escape regex would otherwise consume
    // ESC]0;C and leave an unmatched path behind. It then drops control characters. Example:
    // ESC[2Jhello\r loses ESC[2J to the regex and \r to the filter, leaving hello.
    internal fun stripEscapeSequences(rawLine: String): String =
        rawLine.substringAfter("\b")
            .replace(windowsConhostCmdRegex, "")
            .replace(windowsEscapeSequencesRegex, "")
            .filter { it.code >= WINDOWS_1252_WHITESPACE }

    /**
     * Prepares the variables for the deploy script.
     */
    private fun prepareVariablesToSet(
        forcefulDeploy: Boolean,
        deploymentSettings: DeploymentSettings,
        agentDistributions: Map<Pair<OS, Arch>, DistributionInfo?>,
        agentBuilds: Map<Pair<OS, Arch>, String?>,
        runScriptName: String,
        jbrToDownload: Map<Pair<OS, Arch>, DistributionInfo> = emptyMap(),
    ): Pair<MutableMap<String, String>, MutableMap<String, String>> {

        val variablesToSet = mutableMapOf<String, String>()
        val possibleUrlsToDownload = mutableMapOf<String, String>()

        variablesToSet["forceful_deploy"] = forcefulDeploy.toString()


        agentDistributions.forEach { (osArch, agentDistribution) ->
            val suffix = mappedOsArch[osArch]
            // Throws when a pair has no build entry.
            val agentBuild = agentBuilds[osArch]!!
            if (agentDistribution != null) {
                variablesToSet["cli_version_$suffix"] = agentBuild
                variablesToSet["cli_sha256_$suffix"] = agentDistribution.sha256
                if (agentDistribution.uri.scheme == "file") {
                    variablesToSet["cli_url_$suffix"] = "inline://tbcli-${agentDistribution.sha256}.tar.gz"
                } else {
                    possibleUrlsToDownload[agentDistribution.uri.toString()] = agentDistribution.sha256
                    variablesToSet["cli_url_$suffix"] = agentDistribution.uri.toString()
                }
            } else {
                variablesToSet["cli_version_$suffix"] = agentBuild
            }
        }

        // jbr_name is the URL's last path segment without .tar.gz; for example .../jbr.tar.gz
        // gives jbr.
        jbrToDownload.forEach { (osArch, distInfo) ->
            variablesToSet["jbr_url_${mappedOsArch[osArch]}"] = distInfo.uri.toString()
            variablesToSet["jbr_name_${mappedOsArch[osArch]}"] = distInfo.uri.toString().substringAfterLast('/').removeSuffix(".tar.gz")
            variablesToSet["jbr_sha256_${mappedOsArch[osArch]}"] = distInfo.sha256
            possibleUrlsToDownload[distInfo.uri.toString()] = distInfo.sha256
        }

        // cache_dir and the path and debug variables below are always written, as empty strings
        // unless overridden, so every name is defined in the header.
        deploymentSettings.tbcliLocationOverride?.let { cacheDir ->
            Logger.info("Toolbox Agent cache directory overridden to $cacheDir")
            variablesToSet["cache_dir"] = cacheDir
        } ?: run {
            variablesToSet["cache_dir"] = ""
        }
        variablesToSet["cli_path"] = ""
        variablesToSet["java_path"] = ""
        variablesToSet["min_free_mb"] = expectedFreeDiskSpaceMB.toString()
        variablesToSet["cli_debug_port"] = ""
        variablesToSet["cli_debug_suspend"] = ""
        variablesToSet["run_script_name"] = runScriptName

        return (variablesToSet to possibleUrlsToDownload)
    }

    /**
     * Handles file download requests from the remote side during deployment.
     */
    internal suspend fun handleDownloadRequest(
        url: String,
        remotePath: String,
        possibleUrlsToDownload: Map<String, String>,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        sshConnection: SshConnection,
        command: SshProcess,
        isWindowsHost: Boolean,
    ) {
        val startTime = Instant.now()
        val hostNewLine = getHostNewLine(isWindowsHost)
        Logger.info("Received request to upload file '$url' to '$remotePath'")

        val filePath = if (URI(url).scheme == "inline") {
            val localAgentDistribution =
                agentDistributionProvider.getAgentDistribution(OS.Linux, Arch.X64, false)
                    ?: error("Requested inline download of Toolbox Agent, but no local snapshot found")
            val localAgentDistributionUri = localAgentDistribution.uri
            if (localAgentDistributionUri.scheme == "file") {
                val path = Paths.get(localAgentDistributionUri)
                val state = EnvironmentDescription.Progress(trl("Uploading Toolbox Agent…"), false)
                descriptionState.value = state
                uploadFile(path, remotePath, state.progressState, sshConnection, isWindowsHost)
                descriptionState.value = EnvironmentDescription.General(trl("Uploaded Toolbox Agent"))
                path
            } else
                error("Requested inline download of Toolbox Agent, but no local snapshot found")
        } else {
            // Only URLs registered by prepareVariablesToSet are served; any other URL throws.
            val sha256 = possibleUrlsToDownload[url] ?: error("Requested unknown URL: $url")
            val prefix = sha256.substring(0, 10)
            val postfix = url.substringAfterLast('/')
            // The local name is the first 10 characters of the SHA-256 plus the URL's last
            // segment; for example hash abcdef0123… and .../agent.tar.gz give
            // abcdef0123-agent.tar.gz.
            val fileName = "$prefix-$postfix"
            val filePath = downloadManager.downloadDirectory.resolve(fileName)
            // The expected SHA-256 is passed along with the target path.
            DeployUtil.downloadFile(fileSystem, downloadManager, url, sha256, filePath)
            val state = EnvironmentDescription.Progress(trl("Uploading Toolbox Agent…"), false)
            descriptionState.value = state
            uploadFile(filePath.toNioPath(), remotePath, state.progressState, sshConnection, isWindowsHost)
            descriptionState.value = EnvironmentDescription.General(trl("Uploaded Toolbox Agent"))
            filePath
        }

        Logger.info("Uploaded '$filePath' to $remotePath in ${Duration.between(startTime, Instant.now())}")
        // The end marker for this URL is written to the deploy process input only after the upload
        // has finished. It is followed by two host newlines.
        command.consumeInput("~END DOWNLOAD FILE $url$hostNewLine$hostNewLine".toByteArray())
    }


    /**
     * Prepares the POSIX shell deploy script with the variables set at its top.
     */
    private fun prepareDeployScript(variablesToSet: Map<String, String>): String {
        // Keys are sorted, so the header is the same for equal maps. Each value is single-quoted,
        // and each embedded ' becomes '\'' (close, escaped quote, reopen); for example it's is
        // written as key='it'\''s'.
        return buildString {
            variablesToSet.toList().sortedBy { it.first }
                .forEach { (key, variable) ->
                    append("$key='${variable.replace("'", "'\\''")}'")
                    append('\n')
                }
            append(DeployScripts.deployShellScriptContent)
            append('\n')
        }
    }

    /**
     * Deploys the Toolbox Agent in interactive mode (via terminal).
     */
    internal fun deployInInteractiveMod(
        isWindowsHost: Boolean,
        isCmd: Boolean,
        command: SshProcess,
        variablesToSet: Map<String, String>
    ) {
        // The PowerShell bootstrap is encoded as UTF-16LE and then Base64, the form
        // -EncodedCommand takes. A cmd shell chains it with & exit, while PowerShell uses the call
        // operator and ; exit. Both lines end in CRLF. variablesToSet is not used on this branch.
        if (isWindowsHost) {
            val powershellOnelinerScript = DeployScripts.powershellBootstrapScriptOneliner
            val base64Encoded = Base64.getEncoder().encode(powershellOnelinerScript.toByteArray(Charsets.UTF_16LE))
            val encodedCmdB64 = base64Encoded.toString(Charsets.UTF_8)
            val typeThis = if (isCmd) {
                """%SystemRoot%\System32\WindowsPowerShell\v1.0\powershell.exe -NoProfile -NonInteractive -EncodedCommand "$encodedCmdB64" & exit
                |""".trimMargin().replace("\n", "\r\n")
            } else {
                "& \"\$env:SystemRoot\\System32\\WindowsPowerShell\\v1.0\\powershell.exe\" -NoProfile -NonInteractive -EncodedCommand $encodedCmdB64; exit\r\n"
            }
            Logger.debug("Typing remote command: <<<$typeThis>>>")
            command.consumeInput(typeThis.toByteArray())
        } else {
            // On POSIX hosts, the bootstrap one-liner and the whole printf-encoded deploy script
            // are typed in a single write.
            val deployScript = prepareDeployScript(variablesToSet)
            val encodedScript = encodeUtf8ToPrintfFormatChunked(deployScript)
            // start the bootstrap one-liner, then feed it the encoded deploy script terminated by ~END BOOTSTRAP
            val shellInput =
                "exec /bin/sh -c '${DeployScripts.posixBootstrapScriptOneliner}'\n$encodedScript\n~END BOOTSTRAP\n"
            Logger.debug("Using shell input:<<<$shellInput>>>")
            command.consumeInput(shellInput.toByteArray())
        }
    }

    /**
     * Deploys the Toolbox Agent in command mode (direct command execution).
     */
    internal fun deployInCommandMode(
        isWindowsHost: Boolean,
        command: SshProcess,
        variablesToSet: Map<String, String>
    ) {
        val hostNewLine = getHostNewLine(isWindowsHost)

        // PowerShell receives each variable as $name = "value". Backticks are escaped first, so
        // the backticks added for " and $ are not doubled; for example a"b becomes $k = "a`"b".
        val deployScriptForBootstrap = if (isWindowsHost) {
            variablesToSet.entries.map { "$" + it.key + " = \"" + it.value.replace("`", "``").replace("\"", "`\"").replace("\$", "`\$") + "\"" }
                .joinToString("\r\n") + "\r\n" + DeployScripts.deployPowershellScriptContent
        } else {
            val deployScript = prepareDeployScript(variablesToSet)
            encodeUtf8ToPrintfFormatChunked(deployScript)
        }

        // The script is terminated by ~END BOOTSTRAP, with the host's newline before and after it.
        val deploy = deployScriptForBootstrap + hostNewLine + "~END BOOTSTRAP" + hostNewLine
        command.consumeInput(deploy.toByteArray())
        Logger.debug("Successfully flushed deploy bootstrap script")
    }

    /**
     * Encodes a string in chunks of 1000 characters to printf format strings, one chunk per line.
     */
    private fun encodeUtf8ToPrintfFormatChunked(s: String): String {
        // The string is split by characters before encoding, which bounds each output line. For
        // example, 2500 characters give three lines from chunks of 1000, 1000 and 500 characters.
        return s.chunked(1000) { chunk ->
            encodeUtf8ToPrintfFormat(chunk.toString())
        }.joinToString("\n")
    }

    private fun getHostNewLine(isWindowsHost: Boolean) = if (isWindowsHost) "\r\n" else "\n"

    // Encodes UTF-8 bytes, not chars, so a non-ASCII character yields several escapes; for example
    // é (bytes C3 A9) becomes \0303\0251.
    private fun encodeUtf8ToPrintfFormat(s: String): String {
        return buildString {
            s.toByteArray(Charsets.UTF_8).forEach { b -> appendByteAsPrintfFormat(b, this) }
        }
    }


    // Only ASCII letters and digits pass through unescaped; space, newline and quotes are all
    // escaped.
    private val ordinaryChars = (('a'..'z') + ('A'..'Z') + ('0'..'9')).map { it.code.toByte() }.toSet()


    /**
     * Converts a byte to printf format (raw char for ASCII letters and digits, \0ooo octal otherwise).
     */
    private fun appendByteAsPrintfFormat(b: Byte, builder: StringBuilder) {
        if (b in ordinaryChars) {
            builder.append(b.toInt().toChar())
        }
        else {
            // and 0xFF undoes sign extension, so bytes above 127 print as 0200 to 0377 rather than
            // negative numbers. Padding to four digits gives, for example, \0012 for newline and
            // \0040 for space.
            builder.append("\\")
            // Convert to octal representation with leading zeros as needed
            builder.append((b.toInt() and 0xFF).toString(8).padStart(4, '0'))
        }
    }

    /**
     * Checks for SSH validation failures and converts to appropriate error.
     */
    internal fun errorFromProvider(sshProcess: SshProcess): Throwable? {
        // Validation failures recorded on the SSH process take precedence over exit-code mapping
        // where the caller throws.
        val failures = sshProcess.sshFailures.value
        return if (failures.isNotEmpty()) {
            ConnectionError.fromSshValidationFailure(failures.toList())
        } else
            null
    }

    /**
     * Creates an action to kill the running Toolbox instance.
     */
    private fun killToolboxAction(
        isWindowsHost: AtomicBoolean,
        sshConnection: SshConnection,
        pid: Long
    ): suspend () -> Boolean {
        // The lambda runs later and reads isWindowsHost at call time. It waits up to 10 seconds
        // for the kill command and returns true only for exit code 0, logging output and errors
        // otherwise.
        return {
            // kill forcefully (taskkill /F or SIGKILL)
            val cmd = if (isWindowsHost.get()) {
                arrayOf("taskkill.exe", "/F", "/PID $pid")
            } else {
                arrayOf("kill", "-KILL", "$pid")
            }
            val process = sshConnection.executeCommand(cmd)
            val toolboxKillExitCode = process.awaitOrKill(10.seconds)

            val output = process.getOutput().toList().joinToString("\n")
            val error = process.getErrorOutput().toList().joinToString("\n")

            if (toolboxKillExitCode != 0 || toolboxKillExitCode == null) {
                Logger.warn("Failed to kill Toolbox at PID '${pid}'. Output: $output\n Error: $error")
            }
            (toolboxKillExitCode == 0)
        }
    }

    /**
     * Maps the exit code of the deploy script to a [DeployError].
     * Where a Toolbox instance pid is known, the error carries an action that kills it.
     */
    internal fun errorFromExitCode(
        mainInstancePid: AtomicLong,
        isWindowsHost: AtomicBoolean,
        sshConnection: SshConnection,
        exitCode: Int?
    ): DeployError {
        // Only ToolboxAppRunning (54) and MalformedCliResponse (55) receive the kill action, and
        // only when a pid was reported.
        val pid = mainInstancePid.get()
        val killAction = if (pid != -1L) {
            killToolboxAction(isWindowsHost, sshConnection, pid)
        } else {
            null
        }
        // Codes not listed here, and a null code, map to SshDeployFailed.
        return when (exitCode) {
            54 -> DeployError.ToolboxAppRunning(killAction)
            55 -> DeployError.MalformedCliResponse(killAction)
            82 -> DeployError.NoDiskSpace()
            83 -> DeployError.DownloadError()
            84 -> DeployError.LaunchError("toolbox-cli")
            85 -> DeployError.SelfCheckError()
            86 -> DeployError.JavaIsMissingError("21")
            87 -> DeployError.UnsupportedOSError()
            88 -> DeployError.UntarError()
            89 -> DeployError.TarMissing()
            90 -> DeployError.DownloadError(trl("Toolbox Agent distribution is not available"))
            else -> DeployError.SshDeployFailed()
        }
    }

    /**
     * The toolbox deployment happens in the following way:
     *
     * 1. First we execute a bootstrap script. The bootstrap script has only one purpose, and that is to run the
     * deploy script that we want to run.
     * 2. The deploy script, with the variables set at its top, is then passed to the bootstrap script and deploys
     * and starts the agent.
     *
     * Returns the deploy process and the connection details of the started agent.
     */
    private suspend fun deployEverything(
        deploymentSettings: DeploymentSettings,
        isWindowsHost: AtomicBoolean,
        sshConnection: SshConnection,
        agentConnectionScope: CoroutineScope,
        environmentId: String,
        deploymentTarget: DeploymentTarget,
        shouldRedeployMessage: AtomicReference<String?>,
        variablesToSet: MutableMap<String, String>,
        mayBePowershellCore: Ref.BooleanRef,
        exitCode: AtomicInteger,
        mainInstancePid: AtomicLong,
        possibleUrlsToDownload: MutableMap<String, String>,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
    ): Pair<SshProcess, ConnectionDetails?> {


        // Filled by the output collector when a ~RESULT line parses; otherwise it stays null.
        val connectionDetails = Ref.ObjectRef<ConnectionDetails?>()

        // Without an explicit setting, interactive (PTY) mode is used exactly when the host is
        // treated as Windows.
        val useInteractiveSsh = deploymentSettings.useInteractiveSsh ?: isWindowsHost.get()

        // Interactive mode runs an empty command, that is the remote login shell, and types into
        // it. Command mode runs the POSIX bootstrap directly through /bin/sh -c.
        val commandArray = if (useInteractiveSsh) {
            arrayOf<String>()
        } else {
            // When the local machine runs Windows, double quotes inside the one-liner are doubled
            // before it is wrapped in single quotes.
            arrayOf("/bin/sh", "-c", if (com.jetbrains.toolbox.common.platform.OS.isWindows()) {
                '\'' + DeployScripts.posixBootstrapScriptOneliner.replace("\"", "\"\"") + '\''
            } else {
                '\'' + DeployScripts.posixBootstrapScriptOneliner + '\''
            })
        }

        // Input stays open because the deploy script and download replies are written to this
        // process later. Its dynamic proxy is what the agent port (and later tunnels) are forwarded through.
        val command = sshConnection.executeCommand(commandArray, allocateDynamicProxy = true, allocatePty = useInteractiveSsh)

        // Launch coroutine to read errors from the deploy to decide if we should try a re-deploy or something else
        agentConnectionScope.launch(
            block = this.startAgentLaunchBlock(
                command = command,
                environmentId = environmentId,
                deploymentTarget = deploymentTarget,
                isWindowsHost = isWindowsHost,
                useInteractiveSsh = useInteractiveSsh,
                shouldRedeployMessage = shouldRedeployMessage,
                variablesToSet = variablesToSet
            )
        )
        // coroutineScope suspends until the collect block and its children finish, so this returns
        // only after deploy output is processed. The launch above runs in the agent scope and can
        // outlive this call.
        coroutineScope(
            block = this.startAgentCollectBlock(
                command = command,
                shouldRedeployMessage = shouldRedeployMessage,
                connectionDetails = connectionDetails,
                mayBePowershellCore = mayBePowershellCore,
                exitCode = exitCode,
                isWindowsHost = isWindowsHost,
                variablesToSet = variablesToSet,
                environmentId = environmentId,
                mainInstancePid = mainInstancePid,
                useInteractiveSsh = useInteractiveSsh,
                possibleUrlsToDownload = possibleUrlsToDownload,
                agentState = agentState,
                descriptionState = descriptionState,
                sshConnection = sshConnection
            )
        )



        return command to connectionDetails.element
    }

    // Thrown when the deploy output requests a redeploy; startAgent catches it once and repeats
    // the deploy.
    class ShouldRedeployException(message: String) : Exception(message)
}
