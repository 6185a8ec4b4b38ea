package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.ssh.parser.ParsingResult
import com.jetbrains.toolbox.gateway.ssh.parser.SshConnectionStringParser
import java.nio.file.Paths
import org.tinylog.kotlin.Logger

object EndpointFactory {

  /**
   * Parses the connection string and creates endpoint object from it.
   * When it fails to parse the string it will return parsing error, otherwise
   * the endpoint object will be returned along with list of ignored options.
   */
  fun create(str: String): EndpointCreationResult {
    return when (val parsingResult = SshConnectionStringParser.parse(str)) {
      is ParsingResult.Failure -> {
        EndpointCreationResult.Failure("Parsing failure: ${parsingResult.reason}")
      }

      is ParsingResult.Success -> {
        handleSuccess(str, parsingResult)
      }
    }
  }

  private fun handleSuccess(
    originalString: String,
    result: ParsingResult.Success,
  ): EndpointCreationResult {
    // the port from the connection target wins over the -p option, otherwise default port 0 is used
    val port = run {
      val portFromTarget = result.port
      val portFromOptions = getPortOption(result.options)
      if (portFromTarget != null && portFromOptions != null) {
        Logger.warn("Port is specified both in -p option and connection target. Defaulting to the connection target")
        portFromTarget
      } else {
        // Port 0 means neither the target nor a parsable -p value supplied one.
        portFromTarget ?: portFromOptions ?: 0
      }
    }
    val endpoint = Endpoint(
      host = result.host,
      port = port,
      userName = result.user,
      privateKeyPaths = getPrivateKeyPath(result.options)?.let { listOf(it) },
      sshConfigPath = getSshConfigPath(result.options),
      originalConnectionString = originalString,
    )

    // returns all options from the connection string that are not in the supported list
    val ignoredRemoteToolOptions = result.options.keys.filter {
      // Keys are the raw flags such as "-i" or "-p", compared exactly.
      it !in SupportedSshOptions.options
    }
    return EndpointCreationResult.Success(endpoint, ignoredRemoteToolOptions)
  }

  private fun getPrivateKeyPath(options: Map<String, String>): String? {
    return options["-i"]?.let { resolvePath(it) }
  }

  private fun getSshConfigPath(options: Map<String, String>): String? {
    return options["-F"]?.let { resolvePath(it) }
  }

  private fun getPortOption(options: Map<String, String>): Int? {
    // An unparsable -p value is only logged and treated as absent, so it never fails creation or
    // overrides the target port.
    return options["-p"]?.let { portString ->
      portString.toIntOrNull().also {
        if (it == null) {
          Logger.warn("Failed to convert -p value: \"$portString\" to number")
        }
      }
    }
  }

  private fun resolvePath(rawPath: String): String {
    if (rawPath.startsWith("~")) {
      val homeDir = System.getProperty("user.home")
      // Only the leading '~' is replaced, and escapeReplacement keeps '$' or '\' in the home path
      // literal, e.g. "~/.ssh/key" becomes "<home>/.ssh/key".
      return Paths.get("^~".toRegex().replaceFirst(rawPath, Regex.escapeReplacement(homeDir))).toString()
    }

    val path = Paths.get(rawPath)
    if (path.isAbsolute) {
      return path.toString()
    }

    // if path is not absolute assume path is relative to .ssh folder
    val homeDir = Paths.get(System.getProperty("user.home"))
    // For example "id_rsa" resolves to "<home>/.ssh/id_rsa".
    return homeDir.resolve(".ssh").resolve(path).toString()
  }
}
