package com.jetbrains.toolbox.gateway.ssh.parser

import com.jetbrains.toolbox.gateway.ssh.SupportedSshOptions
import java.io.StreamTokenizer
import java.io.StringReader

object SshConnectionStringParser {
  private const val USERNAME_REGEX = "[a-zA-Z0-9._-]+"
  private const val HOSTNAME_REGEX = "[a-zA-Z0-9._-]+|\\[[a-fA-F0-9:]+]|[a-fA-F0-9:]+"
  private const val PORT_REGEX = "\\d+"
  private val userAndHostRegexPattern = Regex("^(?:(?<user>$USERNAME_REGEX?)@)?(?<host>$HOSTNAME_REGEX)(?::(?<port>$PORT_REGEX))?$")

  fun parseUri(user: String?, host: String?, port: String?): ParsingResult {
    try {
      val parsedUser = user?.let {
        if (!it.matches(Regex(USERNAME_REGEX))) {
          throw ParsingException("Malformed username: $it")
        }
        it
      }
      val parsedHost = host?.let {
        if (!it.matches(Regex(HOSTNAME_REGEX))) {
          throw ParsingException("Malformed hostname: $it")
        }
        it
      }
      val parsedPort = port?.let {
        if (!it.matches(Regex(PORT_REGEX))) {
          throw ParsingException("Malformed port: $it")
        }
        // Digits beyond Int range give a null port here rather than a Failure.
        it.toIntOrNull()
      }
      return ParsingResult.Success(parsedUser, parsedHost ?: "", parsedPort, emptyMap())
    }
    catch (ex: ParsingException) {
      return ParsingResult.Failure(ex.reason)
    }
  }

  /**
   * Parses the given SSH connection details and extracts the connection information.
   * The details can be specified in the following formats:
   * 1. `ssh [<options>...] [<user>@]<host>[:<port>]` - Parses the user, host, port information and options, if supported.
   * 2. `[<user>@]<host>[:<port>]` - Parses the user, host, port without a command name.
   *
   * The `ssh` command itself is optional before the user, host, and port information,
   * and may include additional SSH options.
   *
   * @param str A string containing SSH connection details in one of the supported formats.
   * @return A [ParsingResult] object containing the parsed user, host, port arguments, and options, or a
   * [ParsingResult.Failure] describing why the string could not be parsed.
   */
  fun parse(str: String): ParsingResult {
    // The trailing space is required, so a lone "ssh" is parsed as a host name.
    if (!str.startsWith("ssh ") && !str.startsWith("ssh.exe ")) {
      val userHostPort: UserHostPort
      try {
        userHostPort = parseUserHostPart(str)
      } catch (ex: ParsingException) {
        return ParsingResult.Failure(ex.reason)
      }
      return ParsingResult.Success(userHostPort.user, userHostPort.host, userHostPort.port, emptyMap())
    }
    return parseSshCommand(str)
  }

  private data class UserHostPort(val user: String?, val host: String, val port: Int?)

  private fun parseUserHostPart(str: String): UserHostPort {
    val trimmed = str.trim()
    /**
     * Blank input succeeds with an empty host.
     */
    if (trimmed.isEmpty()) return UserHostPort(null, "", null)
    val result = userAndHostRegexPattern.find(trimmed)
                 ?: throw ParsingException("Malformed [<user>@]<host>[:<port>] part")
    val user = result.groups["user"]?.value
    val host = result.groups["host"]?.value?.let {
      // IPv6 addresses may be wrapped in square brackets
      if (it.startsWith("[") && it.endsWith("]")) {
        // "[::1]" becomes "::1".
        it.substring(1, it.length - 1)
      } else {
        it
      }
    } ?: throw ParsingException("No port specified")
    val port = result.groups["port"]?.value?.let {
      // Digits overflowing Int end up here.
      it.toIntOrNull() ?: throw ParsingException("Port should be a number")
    }
    return UserHostPort(user, host, port)
  }

  private fun parseSshCommand(str: String): ParsingResult {
    val sshStr = if (str.startsWith("ssh ")) {
      str.removePrefix("ssh ")
    } else {
      str.removePrefix("ssh.exe ")
    }
    // StreamTokenizer treats backslash as an escape inside quotes; doubling keeps literal
    // backslashes such as Windows paths intact.
    val replaced = sshStr.replace("\\", "\\\\")

    val tokenizer = tokenize(replaced)
    val (options, userHostPort) = try {
      parseOptionsAndUserHost(tokenizer)
    } catch (ex: ParsingException) {
      return ParsingResult.Failure(ex.reason)
    }
    return ParsingResult.Success(userHostPort.user, userHostPort.host, userHostPort.port, options)
  }

  private fun tokenize(str: String): List<String> {
    val tok = StreamTokenizer(StringReader(str))
    tok.resetSyntax()
    tok.wordChars(32, 255) // treat all printable characters as word characters
    // Must follow wordChars so that 32 (space) ends up as a separator, not a word character.
    tok.whitespaceChars(0, 32) // control characters and space separate tokens
    tok.quoteChar('\"'.code)
    tok.quoteChar('\''.code)
    // Everything after an unquoted '#' is dropped.
    tok.commentChar('#'.code)

    val arguments = mutableListOf<String>()
    while (tok.nextToken() != StreamTokenizer.TT_EOF) {
      // With number parsing reset, every token, quoted or not, is in sval.
      arguments.add(if (tok.ttype == StreamTokenizer.TT_WORD) tok.sval.replace("\\\\", "\\") else tok.sval)
    }
    return arguments
  }

  private fun parseOptionsAndUserHost(tokens: List<String>): Pair<Map<String, String>, UserHostPort> {
    val remainingTokens = tokens.toMutableList()

    val parsedOptions = mutableMapOf<String, String>()
    var currentOption: String? = null
    var userHostPort: UserHostPort? = null

    while (remainingTokens.isNotEmpty()) {
      val str = remainingTokens.first()
      when {
        // A flag followed by another flag is stored with an empty value.
        str.startsWith("-") -> {
          if (currentOption != null) {
            parsedOptions[currentOption] = ""
          }
          currentOption = str
        }
        currentOption != null -> {
          // Only flags that receive a value are checked against the supported list.
          if (currentOption !in SupportedSshOptions.options) {
            throw ParsingException("Illegal option $currentOption.\nFor more detailed SSH configuration, use an ssh_config file.\nSupported options: ${SupportedSshOptions.options.joinToString(", ")}")
          }
          parsedOptions[currentOption] = str
          currentOption = null
        }
        // Only one user/host token is allowed; any further bare token fails.
        userHostPort != null -> {
          throw ParsingException("Malformed input: expected flag and found value: $str")
        }
        else -> {
          userHostPort = parseUserHostPart(str)
        }
      }
      remainingTokens.removeFirst()
    }

    if (userHostPort == null) {
      throw ParsingException("[<user>@]<host>[:<port>] not specified")
    }

    return Pair(parsedOptions, userHostPort)
  }

  /**
   * Never leaves this object; each entry point converts it into Failure.
   */
  private class ParsingException(val reason: String) : Exception(reason)
}
