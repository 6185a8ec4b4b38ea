/*
 * Declares the third-party image keys, each made by imageKey from this object's class and a short
 * name. ThirdPartyImageKeys.allKeys lists them by hand rather than deriving them from this object,
 * so any key added here needs a matching entry there.
 */
package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

object ThirdPartyImageKeys {
    val anthropic = imageKey(
        container = ThirdPartyImageKeys::class,
        shortName = "anthropic",
    )

    val google = imageKey(
        container = ThirdPartyImageKeys::class,
        shortName = "google",
    )

    val linux = imageKey(
        container = ThirdPartyImageKeys::class,
        shortName = "linux",
    )

    /**
     * The short name is hyphenated, unlike the camel-case property name.
     */
    val openAi = imageKey(
        container = ThirdPartyImageKeys::class,
        shortName = "open-ai",
    )

    val slack = imageKey(
        container = ThirdPartyImageKeys::class,
        shortName = "slack",
    )

    val windows = imageKey(
        container = ThirdPartyImageKeys::class,
        shortName = "windows",
    )

    val x = imageKey(
        container = ThirdPartyImageKeys::class,
        shortName = "x",
    )

    /**
     * The short name is all lowercase, unlike the property name.
     */
    val youTube = imageKey(
        container = ThirdPartyImageKeys::class,
        shortName = "youtube",
    )
}
