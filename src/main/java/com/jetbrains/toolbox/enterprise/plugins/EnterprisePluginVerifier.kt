/*
 * Decides whether a zipped plugin may be installed by comparing its SHA-512 hash with the hashes
 * the feed lists for that plugin id. The check runs only when the configured server URL's host
 * lies in the cloud domain. For any other server it returns Skipped. A missing server URL, an
 * unknown plugin id, a hash mismatch or a hashing error each give Failure.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.sha512
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier.Result
import com.jetbrains.toolbox.manager.FeedProvider
import java.net.URI
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class EnterprisePluginVerifier(
  private val fileSystem: FileSystem,
  private val feedProvider: FeedProvider,
  private val configManager: EnterpriseConfigManager,
) : IntelliJPluginVerifier {

  private val DEFAULT_IDES_CLOUD_DOMAIN = ".jetbrains-ide-services.com"

  override fun verifyZippedPlugin(path: Path, pluginId: PluginId): Result {
    val tbeServerUrl =
      configManager.config.value?.machineConfig?.tbeServerUrl?.let {
        URI.create(it)
      }

    if (tbeServerUrl == null) return Result.Failure

    // The environment variable replaces the default suffix when set.
    val cloudDomain = System.getenv("IDES_CLOUD_DOMAIN") ?: DEFAULT_IDES_CLOUD_DOMAIN
    // Host "corp.jetbrains-ide-services.com" ends with the default suffix, so it counts as cloud.
    // A URI without a host gives false.
    val isCloudDeployment = tbeServerUrl.host?.endsWith(cloudDomain) ?: false
    if (!isCloudDeployment) {
      Logger.debug("Running outside of cloud, skipping checksum verification for plugin ${pluginId}")
      return Result.Skipped
    }
    Logger.debug("Running in cloud mode, proceeding to checksum verification of plugin ${pluginId}")

    // A plugin id with no listed hashes can't be verified and fails.
    val pluginChecksums =
      feedProvider.feed.value.enterprisePluginHashes[pluginId]
        ?: return Result.Failure


    try {
      // The hash is turned into hex before the lookup, so the feed's entries must be in the same
      // hex form to match.
      val pluginZipChecksum = fileSystem.sha512(path).toHex()
      return if (pluginChecksums.contains(pluginZipChecksum)) Result.Success else Result.Failure
    } catch (e: Exception) {
      Logger.error(e, "TBE plugin checksum calculation has ended with error")
      return Result.Failure
    }
  }
}
