/*
 * Declares one image key per JetBrains image, each built by imageKey from this object's class as
 * container plus a lowercase short name. The list in JetBrainsImageKeys.allKeys is written out by
 * hand, so a key added here must also be added there.
 */
package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

object JetBrainsImageKeys {
    val aiAssistant = imageKey(
        container = JetBrainsImageKeys::class,
        shortName = "ai-assistant",
    )

    val cwm = imageKey(
        container = JetBrainsImageKeys::class,
        shortName = "cwm",
    )

    val jetBrains = imageKey(
        container = JetBrainsImageKeys::class,
        shortName = "jetbrains",
    )

    val teamCity = imageKey(
        container = JetBrainsImageKeys::class,
        shortName = "teamcity",
    )

    val toolbox = imageKey(
        container = JetBrainsImageKeys::class,
        shortName = "toolbox",
    )
}
