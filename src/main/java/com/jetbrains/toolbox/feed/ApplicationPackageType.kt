/*
 * Enumerates the package formats found in feed data, each bound to its serialized string.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApplicationPackageType {
  @SerialName("dmg")
  Dmg,

  @SerialName("run")
  Run,

  @SerialName("copy")
  Copy,

  @SerialName("zip")
  Zip,

  @SerialName("tar.gz")
  TarGz,

  @SerialName("nsis")
  Nsis,

  @SerialName("toolbox_wpf")
  ToolboxWpf,

  @SerialName("electron_builder_nsis")
  ElectronBuilderNsis,

  @SerialName("app_image")
  AppImage,

  /**
   * Has no SerialName, so it is read and written under its own name.
   */
  Unknown
}
