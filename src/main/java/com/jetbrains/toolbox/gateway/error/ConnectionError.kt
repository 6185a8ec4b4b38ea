/*
 * Models the SSH connection failures a remote environment can report as a sealed hierarchy of
 * `EnvironmentError` subtypes. Each subtype carries a plain English `message`, a translatable
 * `localized` text and, for some, a `description` tree of text, bullet lists, code snippets or
 * actions to show the user. The companion object turns a list of `SshValidationFailure` values
 * into exactly one `ConnectionError`. Duplicate failures are collapsed, and a `CompositeError` is
 * used when more than one distinct error remains. `TooWidePermissions` builds its remediation
 * content at construction time, depending on the host OS, and on non-Windows hosts it includes an
 * action that can run `chmod` directly.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.api.ui.DescriptionTree.Action
import com.jetbrains.toolbox.api.ui.DescriptionTree.Bulletpoints
import com.jetbrains.toolbox.api.ui.DescriptionTree.Code
import com.jetbrains.toolbox.api.ui.DescriptionTree.Text
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trn
import com.jetbrains.toolbox.openssh.SshException
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await

/**
 * Subtypes without parameters are data objects, so each is a singleton. Subtypes with parameters
 * are data classes, so they compare by their constructor values. The companion's `distinct()` step
 * relies on this equality to drop repeated failures.
 */
sealed class ConnectionError : EnvironmentError() {

  data object HostUnreachable : ConnectionError() {
    override val message = "Failed to initialize access to the remote host"
    /**
     * Here the English message doubles as the translation key, so changing the message text also
     * changes which translation is looked up.
     */
    override val localized = trl(message)
  }

  /**
   * `reason` is inserted verbatim into the first description line next to the hostname. The
   * remaining lines are generic network checks.
   */
  data class UnresolvedHostname(val hostname : String, val reason : String) : ConnectionError() {
    override val message = "Unresolved hostname"
    override val localized = trl(message)
    override val description: List<DescriptionTree>? = listOf(
      Text(trl("The hostname {{hostname}} could not be resolved: {{reason}}", "hostname" to hostname, "reason" to reason)),
      Text(trl("Check your connection to the remote host")),
      Bulletpoints(listOf(
        trl("Check your Internet connection"),
        trl("Connect to the required VPN"),
        trl("Check your proxy configuration"))),
    )
  }

  data object ConnectionTimeout : ConnectionError() {
    override val message = "Connection timeout"
    override val localized = trl(message)
  }

  data object ConnectionRefused : ConnectionError() {
    override val message = "Connection refused"
    override val localized = trl(message)
  }

  data object AuthenticationError : ConnectionError() {
    override val message = "Failed to authenticate to remote host"
    override val localized = trl(message)
    override val description: List<DescriptionTree> = listOf(
      Text(trl("All authentication methods failed"))
    )
  }

  /**
   * `keyPath` is the only constructor property, so equality and `distinct()` in the companion
   * compare only this string and ignore the derived path below.
   */
  data class TooWidePermissions(val keyPath : String) : ConnectionError() {
    /**
     * A relative `keyPath` is resolved against the process working directory. For example,
     * "id_rsa" with working directory /home/u becomes "/home/u/id_rsa". That absolute form is what
     * appears in the messages, the scripts and the `chmod` call.
     */
    private val absolutePathString = Path.of(keyPath).toAbsolutePath().toString()
    override val message = "The public key '$absolutePathString' is ignored: Permissions are too open. To fix this problem, set proper permissions to the key."
    override val localized = trl("The public key '{{absolutePathString}}' is ignored: Permissions are too open. To fix this problem, set proper permissions to the key.", "absolutePathString" to absolutePathString)
    override val description: List<DescriptionTree> = buildList {
      // The OS is checked once, when the error is created, so the snippet matches the machine
      // running this code rather than the remote host.
      if (OS.isWindows()) {
        // `${"$"}` emits a literal dollar sign for PowerShell while `${absolutePathString}` is
        // still interpolated. `trimIndent` strips only the smallest shared indentation, so the
        // nested layout of the script is kept.
        add(
          Code(
            """
          # Set Key File Variable:
            New-Variable -Name Key -Value "${absolutePathString}"

          # Remove Inheritance:
            Icacls ${"$"}Key /c /t /Inheritance:d

          # Set Ownership to Owner:
            # Key's within ${"$"}env:UserProfile:
              Icacls ${"$"}Key /c /t /Grant ${"$"}{env:UserName}:F

            # Key's outside of ${"$"}env:UserProfile:
              TakeOwn /F ${"$"}Key
              Icacls ${"$"}Key /c /t /Grant:r ${"$"}{env:UserName}:F

          # Remove All Users, except for Owner:
            Icacls ${"$"}Key /c /t /Remove:g Administrator "Authenticated Users" BUILTIN\Administrators BUILTIN Everyone System Users

          # Verify:
            Icacls ${"$"}Key

          # Remove Variable:
            Remove-Variable -Name Key
          """.trimIndent()
          )
        )
      }
      else {
        // Non-Windows hosts get a one-line shell snippet, with the path quoted so that spaces
        // survive, plus the quick-fix action below.
        add(
          Code(
            """
            #!/bin/bash
            chmod 600 "$absolutePathString"
            """.trimIndent()
          )
        )
        // Runs chmod on the key file; gives up and reports false after 5 seconds
        add(
          Action(trl("Quick fix")) {
            // runBlocking holds the calling thread until chmod exits or the timeout expires. The
            // result is true only when chmod exited with code 0 within 5 seconds. A timeout yields null, which
            // the elvis turns into false.
            return@Action runBlocking {
              withTimeoutOrNull(5.seconds) {
                // The process is started and awaited on the IO dispatcher, so the blocking process
                // start does not run on the `runBlocking` event loop thread.
                withContext(Dispatchers.IO) {
                  // Each argument is passed separately, with no shell involved, so the path needs
                  // no quoting even if it contains spaces.
                  val chmod = ProcessBuilder().command(
                    "chmod",
                    "600",
                    absolutePathString
                  ).start()

                  // `onExit()` yields a future that completes when the process ends. `await`
                  // suspends on it instead of blocking in `waitFor`, which lets the surrounding
                  // timeout interrupt the wait.
                  return@withContext chmod.onExit().await().exitValue() == 0
                }
              } ?: false
            }
          }
        )

      }
    }
  }

  /**
   * `reason` is wrapped in `notr`, so it is shown as given and not translated. `type` and `path`
   * are substituted into both texts.
   */
  data class InaccessibleFile(val type: String, val path : String, val reason: String ): ConnectionError() {
    override val message = "Inaccessible $type file at $path"
    override val localized: LocalizableString = trl("Inaccessible {{type}} file at {{path}}", "type" to type, "path" to path)
    override val description: List<DescriptionTree> = listOf(Text(notr(reason)))
  }

  /**
   * The caller chooses the plain message. Unless a localized text is supplied, users see the
   * generic "Unknown error", which can differ from `message`.
   */
  data class UnknownError(override val message : String, override val localized: LocalizableString = trl("Unknown error")) : ConnectionError()

  data class CompositeError(val errors: List<ConnectionError>) :
    ConnectionError() {
    /**
     * For three errors the message reads "Encountered 3 errors during SSH connection". An empty
     * list gives a count of 0.
     */
    override val message = "Encountered ${errors.size} errors during SSH connection"
    /**
     * `trn` receives both the singular and the plural form plus `errors.size` to choose between
     * them. For example, a size of 1 picks "Encountered 1 error during SSH connection".
     */
    override val localized = trn("Encountered {{count}} error during SSH connection",
                                 "Encountered {{count}} errors during SSH connection",
                                 errors.size, "count" to "${errors.size}")

  }

  data class HostKeyVerificationFailed(val host : String) : ConnectionError() {
    override val message = "Host key verification failed"
    override val localized = trl(message)
    override val description: List<DescriptionTree> = listOf(
      Text(trl("The verification of the host key has failed for host: {{host}}", "host" to host)),
      Text(trl("The problem may indicate that:")),
      Bulletpoints(listOf(
                     trl("Someone could be eavesdropping on you right now (man-in-the-middle attack)"),
                     trl("The identity of the host present at the provided address has changed.")),
                  ),
      Text(
        trl("If you are sure that the connection is safe, delete the conflicting entry in file: ~/.ssh/known_hosts")
      )
    )
  }

  /**
   * `exitCode` is nullable, and a null value prints as "null" in both the plain and the localized
   * message.
   */
  data class NonZeroExitCode(val exitCode : Int?) : ConnectionError() {
    override val message = "Command returned non-zero exit code: $exitCode"
    override val localized = trl("Command returned non-zero exit code: {{exitCode}}", "exitCode" to exitCode.toString())
  }

  /**
   * Each path that is null is shown as "(not set)", so the description always has both code blocks
   * even when only one side is configured.
   */
  data class SshAgentConflict(val identityAgentPath : String? , val sshAuthSock : String?) : ConnectionError() {
    override val message = "Detected a conflict in ssh-agent configuration"
    override val localized = trl("Detected a conflict in ssh-agent configuration")
    override val description: List<DescriptionTree> = listOf(
      Text(
        trl("The IdentityAgent property in ssh_config points to:")
      ),
      Code(
        identityAgentPath ?: "(not set)"
      ),
      Text(
        trl("The SSH_AUTH_SOCK environment variable points to:")
      ),
      Code(
        sshAuthSock ?: "(not set)"
      ),
      Text(
        trl("This conflict may lead to problems with authentication.")
      ),
      Bulletpoints(listOf(
        trl("The problem is often associated with configuring 1Password or another 3rd party ssh-agent."),
        trl("Update both IdentityAgent property in your ssh_config and SSH_AUTH_SOCK environment variable."),
        trl("Make sure that environment variable is inherited by Toolbox App")
      )),
      Text(
        trl("SSH_AUTH_SOCK in the scope of this connection has been overridden to match IdentityAgent path")
      )
    )
  }

  /**
   * The offending path is shown in its own code block between two text fragments, followed by the
   * install advice.
   */
  data class SshExecutableError(val executablePath : String) : ConnectionError() {
    override val message = "The SSH executable path does not point to valid OpenSSH client"
    override val localized = trl(message)
    override val description: List<DescriptionTree> = listOf(
      Text(
        trl("The SSH executable path:")
      ),
      Code(executablePath),
      Text(
        trl(" does not point to valid OpenSSH client.")
      ),
      Text(
        trl("Please install an OpenSSH client. Then, restart Toolbox App and select proper OpenSSH client in the Advanced settings. If the client path is not present in selection field, you can provide the path manually.")
      )
    )
  }

  /**
   * Uses the same install advice as `SshExecutableError`, but without a path because none was
   * found.
   */
  data object SshExecutableMissing : ConnectionError() {
    override val message = "Could not find OpenSSH client executable"
    override val localized = trl(message)
    override val description: List<DescriptionTree> = listOf(
      Text(
        trl("Please install an OpenSSH client. Then, restart Toolbox App and select proper OpenSSH client in the Advanced settings. If the client path is not present in selection field, you can provide the path manually.")
      )
    )
  }

  /**
   * The description gives the user the exact `sshd_config` line to add, followed by a reminder to
   * restart the server.
   */
  data object ForwardingProhibited : ConnectionError() {
    override val message = "The TCP port forwarding is administratively prohibited on SSH server"
    override val localized = trl(message)
    override val description: List<DescriptionTree> = listOf(
      Text(
        trl("Contact your remote machine administrator or change the configuration of SSH server")
      ),
      Text(
        trl("To enable the TCP port forwarding in OpenSSH server, add the following line to the sshd_config:")
      ),
      Code(
        "AllowTcpForwarding yes"
      ),
      Text(
        trl("Remember to restart the OpenSSH server after applying changes to the configuration.")
      )
    )
  }

  companion object {
    /**
     * Each failure is mapped to its error, equal results are removed with `distinct()`, and a
     * single survivor is returned unwrapped. For example, [HOST_UNREACHABLE, HOST_UNREACHABLE]
     * becomes `HostUnreachable`, while [CONNECTION_TIMEOUT, WRONG_CREDENTIALS] becomes a
     * `CompositeError` of two. An empty input gives a `CompositeError` with an empty list.
     */
    fun fromSshValidationFailure(failures : List<SshValidationFailure>) : ConnectionError =
      failures.map {
        // Because this `when` produces a value and has no `else`, the compiler requires it to
        // cover every enum entry and subtype of `SshValidationFailure`. Adding a new failure kind
        // therefore forces a new branch here.
        when (it) {
          is SshValidationFailure.UnknownSshValidationFailure -> {
            // Every unknown failure maps to an equal `UnknownError`, so several of them collapse
            // into one after `distinct()`.
            UnknownError("Unknown ssh validation failure", trl("Unknown SSH validation failure"))
          }
          SshValidationFailure.SimpleValidationFailures.HOST_UNREACHABLE -> {
            HostUnreachable
          }
          SshValidationFailure.SimpleValidationFailures.CONNECTION_TIMEOUT -> {
            ConnectionTimeout
          }
          SshValidationFailure.SimpleValidationFailures.CONNECTION_REFUSED -> {
            ConnectionRefused
          }
          SshValidationFailure.SimpleValidationFailures.WRONG_CREDENTIALS -> {
            AuthenticationError
          }
          SshValidationFailure.SimpleValidationFailures.FORWARDING_PROHIBITED -> {
            ForwardingProhibited
          }
          is SshValidationFailure.TooWidePermissions -> {
            // Only the key path is carried over. The absolute path and the remediation steps are
            // derived inside `TooWidePermissions`.
            TooWidePermissions(it.key)
          }
          is SshValidationFailure.InaccessibleFile -> {
            InaccessibleFile(it.fileType, it.path, it.reason)
          }
          is SshValidationFailure.HostKeyVerificationFailed -> {
            HostKeyVerificationFailed(it.host)
          }
          is SshValidationFailure.NonZeroExitCode -> {
            NonZeroExitCode(it.exitCode)
          }
          is SshValidationFailure.SshAgentConflict -> {
            SshAgentConflict(it.identityAgentPath, it.sshAuthSock)
          }
          is SshValidationFailure.UnresolvedHostname -> {
            UnresolvedHostname(it.hostname, it.reason)
          }
        }
      }.distinct().let { if(it.size == 1) it.first() else CompositeError(it) }

    /**
     * The `when` has a single branch and no `else`, yet it is a value, so `SshExecutableError`
     * must be the only `SshException` subtype the compiler knows of. Adding another subtype makes
     * this fail to compile.
     */
    @Suppress("unused")
    fun fromSshException(sshException: SshException) : SshExecutableError =
      when(sshException) {
        is com.jetbrains.toolbox.openssh.SshExecutableError -> {
          SshExecutableError(sshException.path)
        }
      }
  }
}
