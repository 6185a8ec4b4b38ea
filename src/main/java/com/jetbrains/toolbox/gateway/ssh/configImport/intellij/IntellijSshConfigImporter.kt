/*
 * Reads an IDE's SSH configurations and recent-connection records from its options directory and
 * joins them into one imported entry per configuration. The two files are read separately: a
 * missing file gives an empty list, and a read or parse failure is logged and also gives an empty
 * list, so one bad file does not block the other.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import java.io.IOException
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

private const val OPTIONS_DIRECTORY = "options"
private const val SSH_CONFIGS_FILENAME = "sshConfigs.xml"
private const val SSH_RECENT_CONNECTIONS_FILENAME = "sshRecentConnections.v2.xml"

/**
 * An importer for Intellij IDE based tools SSH configuration instances.
 */
class IntellijSshConfigImporter(
   private val fs: FileSystem,
) {

   fun `import`(configPath: Path): List<IntellijImportedConfiguration> {
      Logger.info("Importing IntelliJ SSH configuration from $configPath")

      // For a config path "cfg" this resolves to cfg/options/sshConfigs.xml.
      val sshConfigsPath = configPath.resolve(OPTIONS_DIRECTORY).resolve(SSH_CONFIGS_FILENAME)
      val sshConfigs = try {
         if (fs.exists(sshConfigsPath)) {
            fs.read(sshConfigsPath) {
               IntellijSshConfigsParser.parse(inputStream())
            }
         } else emptyList()
      } catch (e: IOException) {
         Logger.warn(e, "Couldn't read IntelliJ SSH configuration from $sshConfigsPath")
         emptyList()
      } catch (e: Exception) {
         Logger.warn(e, "Unexpected exception during IntelliJ SSH configuration import")
         emptyList()
      }

      val sshRecentsPath = configPath.resolve(OPTIONS_DIRECTORY).resolve(SSH_RECENT_CONNECTIONS_FILENAME)
      val sshRecents = try {
         if (fs.exists(sshRecentsPath)) {
            fs.read(sshRecentsPath) {
               IntellijSshRecentConnectionsParser.parse(inputStream())
            }
         } else emptyList()
      } catch (e: IOException) {
         Logger.warn(e, "Couldn't read IntelliJ SSH recent connections from $sshRecentsPath")
         emptyList()
      } catch (e: Exception) {
         Logger.warn(e, "Unexpected exception during IntelliJ SSH recent connections import")
         emptyList()
      }

      return merge(sshConfigs, sshRecents)
   }

   private fun merge(configs: List<IntellijSshConfig>, recents: List<IntellijSshRecentConnections>): List<IntellijImportedConfiguration> {
      // Several recent entries with the same configId have their project lists joined in order.
      // Recents whose id matches no configuration are dropped, and a configuration with no recents
      // gets an empty project list.
      val recentsMap: Map<String, List<IntellijSshRecentConnections>> = recents.groupBy { it.configId }

      return configs.map {
         IntellijImportedConfiguration(
            sshConfig = it,
            sshRecents = IntellijSshRecentConnections(
               configId = it.id,
               projects = recentsMap.getOrDefault(it.id, emptyList()).flatMap { recent -> recent.projects }
            )
         )
      }
   }
}
