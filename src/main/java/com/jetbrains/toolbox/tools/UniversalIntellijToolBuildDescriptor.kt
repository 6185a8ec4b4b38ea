/*
 * Data class bundling type, product code, version name and build number, compared by value.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType

data class UniversalIntellijToolBuildDescriptor(
    val type: ApplicationType,
    val productCode: String,
    val versionName: String,
    val buildNumber: BuildNumber
)
