package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.platform.image.ImageResource

/**
 * The picture behind a subscription item: its image, its height as a share of the item's height,
 * and how it moves on hover.
 */
data class SubscriptionItemBackground(
    val resource: ImageResource?,
    val heightRatio: Float,
    val animation: SubscriptionItemAnimation,
)
