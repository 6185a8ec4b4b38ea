package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.availableToolItemPadding
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun SubscriptionContent(
  subscription: SubscriptionViewState,
  interactionSource: MutableInteractionSource,
  modifier: Modifier = Modifier,
  descriptionColor: Color = CrystalPalette.General.secondaryText.current
) {
  val i18n = localI18n.current
  val navigator = localNavigator.current
  val statisticsManager = localStatisticsManager.current
  // The same interactionSource goes to Tool below, so hovering anywhere on the row drives
  // ToolAction. Reading the state's value inside toolActions limits recomposition on hover changes
  // to that slot.
  val isHovered = interactionSource.collectIsHoveredAsState()

  // The translation key keeps its placeholder, and the subscription name is substituted into it at
  // runtime.
  val title = i18n.tr("{{subscriptionName}} subscription. Click to learn more.", "subscriptionName" to subscription.name)

  // The onClick lambda is remembered and keyed on statisticsManager, subscription and navigator.
  // Tool therefore gets the same instance across recompositions until one of them changes.
  return Tool(
    modifier = modifier,
    toolView = {
      VerticalZebra(
        modifier = Modifier.width(286.dp),
        itemSpacing = 1.unit,
        zebraStripeScope = SubscriptionContentZebra(subscription, descriptionColor, i18n)
      )

    },
    padding = availableToolItemPadding,
    toolIcon = { iconSize ->
      ToolIcon(icon = subscription.icon, size = iconSize)
    },
    title = title,
    toolActions = { ToolAction(isHovered = isHovered.value) },
    onClick = remember(statisticsManager, subscription, navigator) {
      { subscriptionContentOnClick(statisticsManager, navigator, subscription) }
    },
    interactionSource = interactionSource,
  )
}

@Composable
internal fun SubscriptionBackground(
  image: Image,
  modifier: Modifier = Modifier,
  imageModifier: Modifier = Modifier
) {
  // Top-start alignment pins the image when it is smaller than the box.
  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    // Crop fills the bounds at the original aspect ratio and cuts off any overflow.
    Image(image = image, modifier = imageModifier, contentScale = ContentScale.Crop)
  }
}
