/*
 * Gathers the five JetBrains image keys into one list, in alphabetical order.
 */
package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.ImageKey

fun JetBrainsImageKeys.allKeys(): List<ImageKey> =
    listOf(
        aiAssistant,
        cwm,
        jetBrains,
        teamCity,
        toolbox,
    )
