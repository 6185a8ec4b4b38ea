/*
 * Bundles a subscription's id, display name, icon, list item and overview into one value.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.platform.image.ImageResource

data class Subscription(
    val id: SubscriptionId,
    val name: String,
    val icon: ImageResource,
    val item: SubscriptionItem,
    val overview: SubscriptionOverview,
)
