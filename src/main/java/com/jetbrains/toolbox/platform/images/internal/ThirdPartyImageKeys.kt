package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Keys pair this object's class with a name string, passed exactly as written; a new key must also
 * be added by hand to ThirdPartyImageKeys.allKeys.
 */
object ThirdPartyImageKeys {
    val Anthropic = imageKey(
        receiver = ThirdPartyImageKeys::class,
        name = "anthropic",
    )

    val Google = imageKey(
        receiver = ThirdPartyImageKeys::class,
        name = "google",
    )

    val Linux = imageKey(
        receiver = ThirdPartyImageKeys::class,
        name = "linux",
    )

    val OpenAi = imageKey(
        receiver = ThirdPartyImageKeys::class,
        name = "open-ai",
    )

    val Slack = imageKey(
        receiver = ThirdPartyImageKeys::class,
        name = "slack",
    )

    val Windows = imageKey(
        receiver = ThirdPartyImageKeys::class,
        name = "windows",
    )

    val X = imageKey(
        receiver = ThirdPartyImageKeys::class,
        name = "x",
    )

    val YouTube = imageKey(
        receiver = ThirdPartyImageKeys::class,
        name = "youtube",
    )
}
