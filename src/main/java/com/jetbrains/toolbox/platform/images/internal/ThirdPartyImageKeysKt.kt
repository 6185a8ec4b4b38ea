package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Order follows the declarations; nothing checks that every key appears.
 */
fun ThirdPartyImageKeys.allKeys(): List<ImageKey> =
    listOf(
        Anthropic,
        Google,
        Linux,
        OpenAi,
        Slack,
        Windows,
        X,
        YouTube,
    )
