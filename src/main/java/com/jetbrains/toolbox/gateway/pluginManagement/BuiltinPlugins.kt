/*
 * Builds the list of plugins bundled with the application. available first turns each logo into an
 * IconSet through the given ImageIdCache, keyed by a fixed string id. It then creates a
 * BuiltinPlugin for each extension with a description from createPluginDescription, the current
 * build number as version and a fully qualified entry-point class name. listOfNotNull drops the
 * dummy entry outside snapshot builds. As a result, available returns two plugins (CodeCanvas,
 * SSH) in normal builds and three in snapshot builds.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.Color
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.ThemeColor
import com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension
import com.jetbrains.toolbox.gateway.spaceport.SpaceportProvider
import com.jetbrains.toolbox.gateway.ssh.SshRemoteProvider
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.ui.ImageIdCache

/**
 * The object has no fields, so each call to available builds new BuiltinPlugin instances and new
 * cache calls.
 */
object BuiltinPlugins {
  /**
   * The ids are "dummy", "spaceport" and "ssh". The dummy plugin keeps the UnknownBackgroundColors
   * default. CodeCanvas and SSH each set all six BackgroundColors regions (left, topLarge,
   * topSmall, bottom, rightLarge, rightSmall) with a ThemeColor built from two hex Color values.
   * In the SSH palette, topLarge and rightSmall share their second color, #1F2D5F.
   */
  internal fun available(imageIdCache: ImageIdCache): List<BuiltinPlugin> {
    // For example, pluginIcons("ssh", sshLogo) gives IconSet(r, r), where r is the value
    // cacheImage returns for ImageId("ssh") and sshLogo. The same value fills both IconSet
    // arguments.
    fun pluginIcons(id: String, imageResource: ImageResource) = imageIdCache.cacheImage(ImageId(id), imageResource).let { IconSet(it, it) }

    // These icons are built before the list. The dummy icon is built only inside the snapshot
    // branch, so in normal builds cacheImage is never called for "dummy".
    val spaceportIcon = pluginIcons("spaceport", SpaceportProvider.spacePortLogo)
    val sshIcon = pluginIcons("ssh", SshRemoteProvider.sshLogo)

    // The result keeps argument order: dummy (snapshot only), CodeCanvas, SSH. The entry points
    // are plain strings, so the compiler does not catch a renamed or moved extension class.
    return listOfNotNull(
      // The dummy plugin is only offered in snapshot builds
      if (Build.isSNAPSHOT) BuiltinPlugin(
        xmlId = PluginId("dummy"),
        name = "Dummy",
        description = createPluginDescription(name = "Dummy", description = "Connect to a client running locally"),
        version = Build.buildNumber,
        icon = pluginIcons("dummy", DummyRemoteDevExtension.dummyLogo),
        entrypoint = "com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension",
      ) else null,

      BuiltinPlugin(
        xmlId = PluginId("spaceport"),
        name = "CodeCanvas",
        description = createPluginDescription(name = "CodeCanvas", description = "Connect to a CodeCanvas"),
        version = Build.buildNumber,
        icon = spaceportIcon,
        entrypoint = "com.jetbrains.toolbox.gateway.spaceport.SpaceportRemoteDevExtension",
        backgroundColors = BackgroundColors(
          left = ThemeColor(
            Color("#CFF0C0"),
            Color("#123956")
          ),
          topLarge = ThemeColor(
            Color("#B0DEFF"),
            Color("#1B3466")
          ),
          topSmall = ThemeColor(
            Color("#AFFAD1"),
            Color("#166A60")
          ),
          bottom = ThemeColor(
            Color("#A8D7D4"),
            Color("#0E3845")
          ),
          rightLarge = ThemeColor(
            Color("#98E0B9"),
            Color("#0D3937")
          ),
          rightSmall = ThemeColor(
            Color("#95B8E1"),
            Color("#2F4285")
          ),
        )
      ),

      BuiltinPlugin(
        xmlId = PluginId("ssh"),
        name = "SSH",
        description = createPluginDescription(name = "SSH", description = "Connect to a remote machine via SSH"),
        version = Build.buildNumber,
        icon = sshIcon,
        entrypoint = "com.jetbrains.toolbox.gateway.ssh.SshRemoteDevExtension",
        backgroundColors = BackgroundColors(
            left = ThemeColor(
              Color("#9AC7E1"),
              Color("#233835")
            ),
            topLarge = ThemeColor(
              Color("#AED1F9"),
              Color("#1F2D5F")
            ),
            topSmall = ThemeColor(
              Color("#BDAEFF"),
              Color("#4D2999")
            ),
            bottom = ThemeColor(
              Color("#B1C4F3"),
              Color("#193045")
            ),
            rightLarge = ThemeColor(
              Color("#A6B3EF"),
              Color("#29213C")
            ),
            rightSmall = ThemeColor(
              Color("#C8DDF7"),
              Color("#1F2D5F")
            ),
          )
        ),
    )
  }
}
