/*
 * Builds the list-item state for one subscription. The description and background come from the
 * subscription's item section, and the icon field is nullable. A flat list of tool names is
 * gathered from the overview categories.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry

data class SubscriptionViewState(
  val id: SubscriptionId,
  val name: String,
  val icon: Image?,
  val description: LocalizableString,
  val background: SubscriptionItemBackground,
  val toolNamesLookup: List<String>,
) {
  companion object {
    fun of(subscription: Subscription): SubscriptionViewState {
      return SubscriptionViewState(
        id = subscription.id,
        name = subscription.name,
        icon = subscription.icon.getImage(),
        description = subscription.item.description,
        background = subscription.item.background,
        toolNamesLookup = subscription.overview.toolCategories.fold(emptyList<String>()) { acc, category -> acc + category.tools.map(ToolEntry::name) },
      )
    }
  }
}
