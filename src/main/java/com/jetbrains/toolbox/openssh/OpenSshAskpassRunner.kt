/*
 * Builds and launches ssh command lines for one connection, with askpass forced through
 * environment variables. Construction starts background jobs: an `ssh -G` config dump parsed into
 * SshConfigParser, a check for an IdentityAgent versus SSH_AUTH_SOCK conflict, and a filtered list
 * of identity files from that config. Identity `-i` arguments are computed lazily, after
 * optionally loading keys into ssh-agent through SshAddService. createProcess hands the command to
 * SshProcessLauncher, which is given this runner, and constructCommand and setEnv are exposed to
 * it. The config dump uses only the preconfigured keys, because the lazily computed keys
 * themselves wait on the parsed dump.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Class ties together the logic of executing ssh with askpass and processing results.
 * Since ssh arguments should be the same for all commands for a given connection, but needs to be
 * initialized asynchronously, this class does that, leaving the contract for
 * [OpenSsh] unchanged.
 */
class OpenSshAskpassRunner internal constructor(
  private val connectionInfo: ConnectionInfo,
  private val sshExecutable: String,
  private val validator: SshExecutableValidator,
  internal val beforeSshListeners: List<BeforeSshListener>,
  internal val afterSshListeners: List<AfterSshListener>,
  private val beforeSshAddListeners: List<BeforeSshAddListener>,
  private val afterSshAddListeners: List<AfterSshAddListener>,
  private val onAskpassRequestSshAddListeners: List<OnAskpassRequestSshAddListener>,
  private val sshAgentInterfaceFactory: SshAgentInterfaceFactory,
  private val fileSystem: FileSystem,
  internal val scope: CoroutineScope,
) : OpenSsh {

  /**
   * Depends only on connectionInfo, so it is safe to compute on first use from any job.
   */
  private val additionalConfig by lazy { generateAdditionalConfigArg() }
  /**
   * Keys given directly in connectionInfo, used only for the config dump so that the dump never
   * waits on identityKeysConfig.
   */
  private val identityKeysPreconfiguration: Array<String> = generateIdentityKeys(connectionInfo.privateKeyPaths ?: emptyList())
  /**
   * Started lazily on the first await in generateConnectionArgs, so no ssh-add runs until a
   * non-dump command is built.
   */
  private val identityKeysConfig: Deferred<Array<String>>
  internal val sshAgentConflict: Deferred<SshError.SshAgentConflict?>
  /**
   * Map `+` lets later entries win, so connectionInfo.environment overrides any of these three
   * keys.
   */
  private val envVars = mapOf(
    "SSH_ASKPASS" to connectionInfo.askpassExecutablePath,
    "SSH_ASKPASS_REQUIRE" to "force", // Ask request is required
    // DISPLAY is set so that ssh is willing to run the askpass program
    "DISPLAY" to "1"
  ) + connectionInfo.environment

  /**
   * Starts immediately and may build a process using the fields above, so it must stay declared
   * after them.
   */
  private val sshConfigParser: Deferred<SshConfigParser> = scope.async(Dispatchers.IO) {
    SshConfigParser(dumpSshConfig())
  }

  init {
    sshAgentConflict = scope.async(Dispatchers.IO) {
      if (connectionInfo.shouldUseSystemSshAgent) {
        checkSshConfigProblems()
      }
      else {
        null
      }
    }

    val keyPaths = scope.async(Dispatchers.IO) {
      // Duplicates are dropped before checking existence, so for paths [a, a, b] with b missing
      // the result is [a].
      sshConfigParser.await().getIdentityFiles().distinct().filter {
        if (!fileSystem.exists(it.toPath())) {
          Logger.warn("Key at path '$it' doesn't exist and will be ignored")
          false
        }
        else {
          true
        }
      }
    }

    // A missing config file only produces a warning, and construction continues.
    connectionInfo.sshConfigPath?.let {
      if (!fileSystem.exists(it.toPath())) {
        Logger.warn("Config at path ${it} doesn't exist")
      }
    }

    identityKeysConfig = scope.async(start = CoroutineStart.LAZY) {
      // Any one source is enough: the process environment, an IdentityAgent path from the conflict
      // check, or the connection's own environment.
      val isSshAgentAvailable = System.getenv("SSH_AUTH_SOCK") != null ||
                                sshAgentConflict.await()?.identityAgentPath != null ||
                                connectionInfo.environment["SSH_AUTH_SOCK"] != null
      // Without an agent, every existing config key is passed as `-i` directly.
      if (!connectionInfo.shouldUseSystemSshAgent || !isSshAgentAvailable) {
        Logger.info("The connection is set not to use ssh-agent.")
        return@async generateIdentityKeys(keyPaths.await())
      }

      // Point ssh-add at the agent configured via IdentityAgent when it differs from SSH_AUTH_SOCK
      val sshAuthSockOverride = sshAgentConflict.await()?.identityAgentPath?.let { "SSH_AUTH_SOCK" to it }
      // The override is added last, so it replaces any SSH_AUTH_SOCK already present in envVars.
      val sshAddEnvVars = envVars + listOfNotNull(sshAuthSockOverride).toMap()
      val sshAgentInterface = sshAgentInterfaceFactory.create(sshAddEnvVars, onAskpassRequestSshAddListeners,
                                                              scope)
      val sshAddService = SshAddService(sshAgentInterface, beforeSshAddListeners, afterSshAddListeners)
      // Only the paths returned by addKeysToAgent become `-i` arguments.
      val unusedKeys = sshAddService.addKeysToAgent(keyPaths.await())
      generateIdentityKeys(unusedKeys)
    }
    logEnvVars()
  }

  private suspend fun checkSshConfigProblems(): SshError.SshAgentConflict? {
    val sshConfigIdentityAgentOverriding = sshConfigParser.await().getIdentityAgent()
    // The connection's environment takes precedence over the process environment.
    val sshAuthSock = connectionInfo.environment["SSH_AUTH_SOCK"] ?: System.getenv("SSH_AUTH_SOCK")
    // A conflict is reported only when both values are set and differ, and a null on either side
    // means no conflict.
    return if (sshAuthSock != null && sshConfigIdentityAgentOverriding != null &&
               sshConfigIdentityAgentOverriding != sshAuthSock
    ) {
      Logger.warn("""
        |Detected a conflict in ssh-agent configuration for '${connectionInfo.toUsernameHostString()}'
        |SSH uses IdentityAgent at path: '${sshConfigIdentityAgentOverriding}'
        |SSH_AUTH_SOCK is set to: '${sshAuthSock}'
        |Will set SSH_AUTH_SOCK to IdentityAgent path
        """.trimMargin())
      SshError.SshAgentConflict(sshConfigIdentityAgentOverriding, sshAuthSock)
    }
    else {
      null
    }
  }

  /**
   * Stdout and stderr are read concurrently while waiting for exit, so the child is not stalled on
   * a full pipe.
   */
  private suspend fun dumpSshConfig(): List<String> {
    val processBuilder = createProcess(OpenSshCommand.DumpConfig)
    processBuilder.start()
    val stdout = scope.async { OpenSshAskpassRunnerDumpSshConfigOutput(processBuilder) }
    val stderr = scope.async { DumpConfigErrorReader(processBuilder).read() }
    val result = processBuilder.awaitFinished()
    val stdoutResult = stdout.await()
    // On a non-zero exit the parser receives an empty list, so later lookups find no identity
    // files or IdentityAgent.
    if (result == 0) {
      return stdoutResult
    }

    val stderrResult = stderr.await()
    Logger.warn("""
        |SSH configuration dump for '${connectionInfo.toUsernameHostString()}' finished with non-zero exit code: $result
        |Error output:
        |${stderrResult.joinToString("\n")}
        |Output:${stdoutResult.joinToString("\n")}
        """.trimMargin())
    return emptyList()
  }

  private fun getSshExecutable(): String {
    // A per-connection executable takes precedence over the default, and a failed validation
    // throws instead of launching.
    val candidateExecutable = connectionInfo.sshExecutablePath ?: sshExecutable
    if (validator.validate(candidateExecutable) is SshExecutableValidator.Result.Failure) {
      throw SshExecutableError(candidateExecutable)
    }
    return candidateExecutable
  }

  private suspend fun constructSshConfigDumpCommand(): Array<String> {
    val sshExecutable = getSshExecutable()
    // `-G` makes ssh print its resolved configuration instead of connecting.
    return arrayOf(sshExecutable) + arrayOf("-G") + generateConnectionArgs(preconfiguration = true)
  }

  private suspend fun constructExecuteCommand(
    command: OpenSshCommand.Execute,
    dynamicPortForwardingPort: Int?,
  ): Array<String> {
    val sshExecutable = getSshExecutable()
    val sshArgs = generateSshArgs(command.allocatePty)
    val dynamicPortForwarding = dynamicPortForwardingPort?.let {
      arrayOf("-D", dynamicPortForwardingPort.toString())
    } ?: arrayOf()
    // The remote command is joined into one argument, for example ["ls", "-la"] becomes "ls -la".
    return arrayOf(sshExecutable) + dynamicPortForwarding + sshArgs + command.command.joinToString(" ")
  }

  private suspend fun constructPortForwardingCommand(command: OpenSshCommand.ForwardLocalPort): Array<String> {
    val localForwardPortArgs = arrayOf("-L",
                                       "${command.localAddress.hostAddress}:${command.localPort}" +
                                       ":${command.remoteLocalAddress.hostAddress}:${command.remotePort}",
                                       "-N")
    val sshExecutable = getSshExecutable()
    // A tty is always forced for forwarding sessions.
    val sshArgs = generateSshArgs(true)
    return arrayOf(sshExecutable) + localForwardPortArgs + sshArgs
  }

  /**
   * Caller-supplied variables are written second, so they override envVars on a clash.
   */
  private fun ProcessBuilder.setEnv(environment: Map<String, String>) {
    this.environment().putAll(envVars)
    this.environment().putAll(environment)
  }

  private fun logEnvVars() {
    if (envVars.isEmpty()) {
      return
    }
    val builder = StringBuilder("Printing environment variables:")
    envVars.forEach { (name, value) ->
      builder.append("$name: $value").appendLine()
    }
    Logger.info(builder.toString())
  }

  override suspend fun createProcess(command: OpenSshCommand): OpenSshProcess = withContext(Dispatchers.IO) {
    SshProcessLauncher(this@OpenSshAskpassRunner, command).createProcess()
  }

  /**
   * Exposes the private extension to code outside the class.
   */
  internal fun setEnv(processBuilder: ProcessBuilder, environment: Map<String, String>) = processBuilder.setEnv(environment)

  internal suspend fun constructCommand(command: OpenSshCommand, dynamicPortForwardingPort: Int?): Array<String> {
    return when (command) {
      is OpenSshCommand.Execute -> constructExecuteCommand(command, dynamicPortForwardingPort)
      is OpenSshCommand.ForwardLocalPort -> constructPortForwardingCommand(command)
      is OpenSshCommand.DumpConfig -> constructSshConfigDumpCommand()
    }
  }

  /**
   * The user@host string comes last, because ssh treats anything after it as the remote command.
   */
  private suspend fun generateConnectionArgs(preconfiguration: Boolean = false): Array<String> {
    val port = connectionInfo.toPortOption("-p") ?: arrayOf()
    return port + listOfNotNull(
      *additionalConfig,
      *(if (preconfiguration) {
        identityKeysPreconfiguration
      }
      else {
        identityKeysConfig.await()
      }),
      connectionInfo.toUsernameHostString(),
    ).toTypedArray()
  }

  private suspend fun generateSshArgs(allocatePty: Boolean): Array<String> {
    // `-tt` forces a tty even without a local terminal, and EscapeChar=none keeps `~` sequences in
    // the stream from being interpreted.
    return listOfNotNull(
      if (allocatePty) "-tt" else "-T",
      "-vv",
      "-o",
      "EscapeChar=none",
      "-C", // Enable tunnel compression
    ).toTypedArray() + generateConnectionArgs()
  }

  private fun generateAdditionalConfigArg(): Array<String> {
    return when {
      // An explicit config file wins, then the system defaults, which add no argument, and
      // otherwise `-F none` ignores all config files.
      connectionInfo.sshConfigPath != null -> arrayOf("-F", connectionInfo.sshConfigPath)
      connectionInfo.shouldUseSystemConfiguration -> arrayOf()
      else -> arrayOf("-F", "none")
    }
  }

  /**
   * For example, ["a", "b"] becomes ["-i", "a", "-i", "b"].
   */
  private fun generateIdentityKeys(paths: List<String>): Array<String> = paths.flatMap {
    listOf("-i", it)
  }.toTypedArray()

  /**
   * Gives "u@h" when a user name is set, and otherwise just the host.
   */
  private fun ConnectionInfo.toUsernameHostString(): String = when {
    userName != null -> userName + "@" + host
    else -> host
  }

  /**
   * Returns null when no port is set, so the caller adds no port option.
   */
  private fun ConnectionInfo.toPortOption(optionPrefix: String) =
    port?.let { arrayOf(optionPrefix, it.toString()) }
}
