/*
 * Presents an externally loaded extension as an InstalledPlugin, exposing its
 * DevEnvironmentProvider. Name, version and xmlId are read from the ExtensionJson. The instance
 * keeps the URLClassLoader the provider came from, and close() shuts that loader down.
 */
package pluginManagement

import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.project.IconSet
import java.net.URLClassLoader
import org.tinylog.kotlin.Logger

data class InstalledGatewayPlugin(private val extension: ExtensionJson, override val description: PluginDescription,
                                  val remoteProvider: DevEnvironmentProvider, private val classLoader: URLClassLoader,
                                  override val icon: IconSet) : InstalledPlugin {
  /**
   * False here, where InstalledBuiltinPlugin reports true.
   */
  override val builtin: Boolean = false

  override val name: String
    get() = extension.meta.readableName

  override val version
    get() = extension.version

  override val xmlId
    get() = extension.id

  override fun close() {
    Logger.info("Close classloader $classLoader")
    // Once closed, the loader cannot load further classes or resources for the provider.
    classLoader.close()
  }
}
