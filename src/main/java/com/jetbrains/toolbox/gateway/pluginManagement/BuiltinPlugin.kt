/*
 * Describes a plugin bundled with the application: its id, display name, description, version,
 * icons, entry-point class name and background colors. It can convert itself into the
 * ExtensionJson metadata record.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.gateway.AvailablePlugin
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.Meta
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.UnknownBackgroundColors
import com.jetbrains.toolbox.project.IconSet

data class BuiltinPlugin(
  override val xmlId: PluginId,
  override val name: String,
  override val description: PluginDescription,
  val version: BuildNumber,
  override val icon: IconSet,
  val entrypoint: String,
  val backgroundColors: BackgroundColors = UnknownBackgroundColors,
) : AvailablePlugin {
  override val installed: Boolean
    get() = TODO("Not yet implemented")
  /**
   * Every BuiltinPlugin reports itself as built in, whatever its fields hold.
   */
  override val builtIn: Boolean
    get() = true

  /**
   * The id comes from xmlId and the version from Build.buildNumber. The meta combines the name,
   * the description's text, a fixed organization name and URL, and the background colors.
   * apiVersion is maximumCompatibleVersion.
   */
  fun toExtensionJson(): ExtensionJson {
    return ExtensionJson(
      id = xmlId,
      version = Build.buildNumber,
      meta = Meta(name, description.description, "Acme Tools", "https://acme.example/", backgroundColors),
      apiVersion = maximumCompatibleVersion
    )
  }
}
