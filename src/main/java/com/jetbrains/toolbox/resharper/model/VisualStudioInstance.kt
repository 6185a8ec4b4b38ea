/*
 * Describes one detected Visual Studio install and user hive, where an empty hive means the base
 * install.
 */
package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import okio.Path

data class VisualStudioInstance(
  val instanceId: String?,
  val displayName: String,
  val version: BuildNumber,
  val hive: String,
  val executablePath: Path)
