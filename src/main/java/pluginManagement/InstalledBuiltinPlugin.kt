/*
 * Presents a bundled extension as an InstalledPlugin flagged as built in. Name, version and xmlId
 * are read from the wrapped ExtensionJson on each access, and description and icon come from the
 * constructor.
 */
package pluginManagement

import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.project.IconSet

data class InstalledBuiltinPlugin(private val extension: ExtensionJson, override val description: PluginDescription,
                                  override val icon: IconSet) : InstalledPlugin {
  override val builtin: Boolean = true

  override val name: String
    get() = extension.meta.readableName

  override val version
    get() = extension.version

  override val xmlId
    get() = extension.id

  /**
   * A built-in plugin holds no class loader of its own, so closing it has nothing to release.
   */
  override fun close() {}
}
