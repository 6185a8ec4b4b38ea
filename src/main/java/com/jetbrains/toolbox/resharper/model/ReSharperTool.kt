package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ReSharperData
import okio.Path

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
data class ReSharperTool(
    val applicationType: ApplicationType,
    val build: BuildNumber,
    val installerDirectory: Path,
    val installerArgs: ReSharperData,
    val extension: ReSharperToolExtension,
)
