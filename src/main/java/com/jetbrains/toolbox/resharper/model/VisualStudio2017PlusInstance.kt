package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import okio.Path

/**
 * An installed instance of Visual Studio 2017 or later.
 */
data class VisualStudio2017PlusInstance(
  val instanceId: String,
  val displayName: String,
  val version: BuildNumber,
  val installPath: Path
)
