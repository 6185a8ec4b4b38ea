/*
 * Describes a serializable tool entry: identity, name, version, build numbers, extensions and
 * optional icon; being sealed, implementations must share this module and package.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.Serializable

@Serializable
sealed interface EphemeralTool {
    val toolId: ApplicationType
    val toolName: String
    val versionName: String
    val buildNumber: BuildNumber
    val ordinalBuildNumber: BuildNumber?
    val extensions: List<ToolExtension>
    val icon: ImageId?

    companion object
}
