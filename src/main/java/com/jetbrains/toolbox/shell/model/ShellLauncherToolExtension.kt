/*
 * A tool extension serialized under the "shell" name that holds a base name and a launcher name,
 * with data-class equality.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("shell")
data class ShellLauncherToolExtension(
  val baseName: String,
  val name: String,
) : ToolExtension
