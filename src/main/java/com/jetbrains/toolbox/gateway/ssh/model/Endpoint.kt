/*
 * Holds an SSH endpoint as a serializable value that implements SshConnectionInfo. On decode,
 * JsonNames accepts older keys such as "useAgent" or "keyPaths" for the current property names.
 */
package com.jetbrains.toolbox.gateway.ssh.model

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class Endpoint(
  override val host: String,
  override val port: Int,
  override val userName: String?,
  @JvmField var alias: String? = null,
  @JsonNames("useAgent") override val shouldUseSystemSshAgent: Boolean = false,
  @JsonNames("keyPaths") override val privateKeyPaths: List<String>? = null,
  @JsonNames("configPath") override val sshConfigPath: String? = null,
  @JvmField val keyInlines: List<ByteArray>? = null,
  @JvmField val configInline: String? = null,
  @JvmField val originalConnectionString: String? = null,
  override val connectionTimeoutMillis:Long = 10_000,
) : SshConnectionInfo {
  init {
    // Only checked when JVM assertions are enabled; then a port such as 70000 fails construction.
    assert(port in (0..65_535))
  }

  /**
   * Fixed at true; no constructor argument can change it.
   */
  override val shouldUseSystemConfiguration: Boolean = true

  /**
   * Returns the SshConnectionInfo default, not keyInlines; the overrides below also defer to the
   * interface defaults.
   */
  override val privateKeys: List<ByteArray>?
    get() = super.privateKeys

  override val sshConfig: String?
    get() = super.sshConfig

  override val shouldAskForPassword: Boolean
    get() = super.shouldAskForPassword

  override val askpassExecutable: String?
    get() = super.askpassExecutable

  override val environment: Map<String, String>?
    get() = super.environment
}
