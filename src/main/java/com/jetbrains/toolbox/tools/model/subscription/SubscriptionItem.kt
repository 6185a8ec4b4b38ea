/*
 * Holds the localized description and background for a subscription's list item.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.api.localization.LocalizableString

data class SubscriptionItem(
    val description: LocalizableString,
    val background: SubscriptionItemBackground,
)
