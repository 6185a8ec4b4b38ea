/*
 * Describes an installed plugin's metadata as a closeable object, with a readable identifier built
 * from its id and version.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.project.IconSet
import java.io.Closeable

interface InstalledPlugin : Closeable {

  val name: String

  val description: PluginDescription

  val version: BuildNumber

  val icon: IconSet

  val xmlId: PluginId

  val builtin: Boolean

  val readable: String
    get() = "$xmlId:$version"
}
