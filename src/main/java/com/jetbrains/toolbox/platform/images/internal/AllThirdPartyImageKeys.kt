/*
 * Gathers the eight third-party image keys into one list, ordered alphabetically by property name.
 */
package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.ImageKey

fun ThirdPartyImageKeys.allKeys(): List<ImageKey> =
    listOf(
        anthropic,
        google,
        linux,
        openAi,
        slack,
        windows,
        x,
        youTube,
    )
