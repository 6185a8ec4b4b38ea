/*
 * Turns a Subscription model and the installed tools into the state shown on a subscription
 * overview screen. The companion factory copies the id, name, description and call-to-action
 * directly, and resolves the icon to an Image. Each overview tool category becomes a
 * ToolCategoryViewState that receives the set of installed tool descriptions.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.subscription.CallToAction
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId

data class SubscriptionOverviewViewState(
  val id: SubscriptionId,
  val name: String,
  val icon: Image,
  val description: LocalizableString,
  val toolCategories: List<ToolCategoryViewState>,
  val callToAction: CallToAction,
) {
  companion object {
    fun of(subscription: Subscription, installedTools: List<Pair<ChannelId, ToolDescription>>): SubscriptionOverviewViewState {
      return SubscriptionOverviewViewState(
        id = subscription.id,
        name = subscription.name,
        icon = subscription.icon.getImage(),
        description = subscription.overview.description,
        toolCategories = subscription.overview.toolCategories.map { ToolCategoryViewState.of(it, installedTools.map { installedTool -> installedTool.second }.toSet()) },
        callToAction = subscription.overview.callToAction,
      )
    }
  }
}
