package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Each key pairs this object's class with a name; a key added here must also be listed by hand in
 * allKeys.
 */
object JetBrainsImageKeys {
    val AiAssistant = imageKey(
        receiver = JetBrainsImageKeys::class,
        name = "ai-assistant",
    )

    val Cwm = imageKey(
        receiver = JetBrainsImageKeys::class,
        name = "cwm",
    )

    val JetBrains = imageKey(
        receiver = JetBrainsImageKeys::class,
        name = "jetbrains",
    )

    val TeamCity = imageKey(
        receiver = JetBrainsImageKeys::class,
        name = "teamcity",
    )

    val Toolbox = imageKey(
        receiver = JetBrainsImageKeys::class,
        name = "toolbox",
    )
}
