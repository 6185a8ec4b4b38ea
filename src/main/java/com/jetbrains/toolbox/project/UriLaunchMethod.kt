package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.image.ImageResource

/**
 * launch method supported by its own protocol handler
 */
data class UriLaunchMethod(
    override val id: LaunchMethodId,
    val environmentId: String,
    val name: String,
    val icon: ImageResource? = null
) : LaunchMethod
