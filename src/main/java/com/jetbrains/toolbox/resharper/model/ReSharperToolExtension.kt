package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The hive and activeBuild fields can change and may be null, but the four argument lists have no
 * defaults, so each decoded value must supply them.
 */
@Serializable
@SerialName("resharper")
data class ReSharperToolExtension(
  var hive: String? = null,
  var activeBuild: BuildNumber? = null,
  val firstInstallArgs: List<String>,
  val subsequentInstallArgs: List<String>,
  val uninstallArgs: List<String>,
  val wizardArgs: List<String>,
) : ToolExtension
