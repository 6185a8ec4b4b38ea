package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.api.localization.LocalizableString

/** What a subscription's overview page shows: its description, its tools by category and its call to action. */
data class SubscriptionOverview(
    val description: LocalizableString,
    val toolCategories: List<ToolCategory>,
    val callToAction: CallToAction,
)
