/*
 * A channel extension serialized under the "shell" name that carries an optional launcher name.
 * Its equality and hash depend only on that name.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("shell")
class ShellLauncherChannelExtension(
  val name: String?,
) : ChannelExtension {
  override fun toString(): String = "ShellLauncherChannelExtension(name=$name)"

  /**
   * A null name hashes to zero, so two extensions with null names are equal and share a hash.
   */
  override fun hashCode(): Int = name?.hashCode() ?: 0

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ShellLauncherChannelExtension) return false
    return name == other.name
  }
}
