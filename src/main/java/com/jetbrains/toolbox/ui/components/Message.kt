/*
 * Builds bordered message boxes (info, warning, error, progress) on one core Message composable,
 * which wraps an Island around an optional icon followed by the caller's content in a horizontal
 * row. Each variant chooses an icon and an accent color, and the same accent is used for the
 * border, so icon and border always match. The Dynamic variants wrap the same box in a shared fade
 * with vertical expand and shrink, driven by a visible flag. MessageTextAndActions measures a text
 * and a row of actions together, then places the actions beside the text or below it.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.components.gateway.animatedBorder
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * The info accent tints both InfoMessageIcon and the info border, so the two stay the same color.
 */
val DefaultInfoMessageAccent: ThemeColor = CrystalPalette.Blues.primaryAccent

/**
 * The warning accent is shared the same way, by WarningMessageIcon and the WarningMessage border.
 */
val DefaultWarningMessageAccent: ThemeColor = CrystalPalette.Statuses.yellow

/**
 * This accent is private, so only ErrorMessage and ErrorMessageIcon use it.
 */
private val DefaultErrorMessageAccent: ThemeColor = CrystalPalette.Statuses.red

/**
 * These are the default insets for most variants; CwmProgressMessage uses 1.5 units on every side
 * and PluginUpdateAvailable uses 1 unit vertically instead.
 */
private val DefaultMessagePaddings: PaddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 1.75.unit)

/**
 * This is the gap between the text and the actions when the actions wrap onto their own row.
 */
private val MessageTextVerticalInterval = 1.unit

/**
 * It sets both the minimum gap required between the text and the actions on one line and the
 * spacing between adjacent action buttons.
 */
private val ActionsHorizontalInterval = 1.75.unit

/**
 * This is the gap between rows of actions when the FlowRow wraps.
 */
private val ActionsVerticalInterval = 0.75.unit
/**
 * Shows a progress item's title with a Cancel button stacked under it, inside an info-styled box;
 * onCancel is called only by that button.
 */
@Composable
fun CwmProgressMessage(
  item: NotificationManagerImpl.Companion.CWMNotification.ProgressItem,
  modifier: Modifier = Modifier,
  onCancel: () -> Unit,
) {
  val i18n = LocalI18n.current
  // The border reads Blues.primaryAccent directly, which is the same theme color as
  // DefaultInfoMessageAccent.
  Message(
    icon = { InfoMessageIcon() },
    modifier = modifier,
    paddingValues = PaddingValues(1.5.unit),
    borderColor = CrystalPalette.Blues.primaryAccent.current,
  ) {
    // Title and button are always stacked with a half-unit gap; they never go side by side as they
    // would in MessageTextAndActions.
    VerticalZebra(spacing = 0.5.unit) {
      Text(item.title)
      TextButton(onClick = onCancel) { Text(i18n.tr("Cancel")) }
    }
  }
}

@Composable
fun PluginUpdateAvailable(plugin: InstalledPluginViewState?, onUpdateRequest: () -> Unit) {
  val i18n = LocalI18n.current
  // The message is visible only when plugin is non-null and its update is non-null, so a null
  // plugin also hides it.
  MessageAnimatedVisibility(
    visible = plugin?.update != null,
  ) {
    Message(
      icon = { InfoMessageIcon() },
      paddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 1.unit),
      borderColor = DefaultInfoMessageAccent.current
    ) {
      // The text and the Update button share a line when both fit; otherwise the button moves
      // below the text.
      MessageTextAndActions(i18n.tr("Plugin update available")) {
        TextButton(onClick = onUpdateRequest) { Text(i18n.tr("Update")) }
      }
    }
  }
}

/**
 * This is a static info box with no show or hide animation, so the caller decides when it is
 * composed.
 */
@Composable
fun CheckingForUpdatesMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
) {
  val i18n = LocalI18n.current
  Message(
    icon = { InfoMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = CrystalPalette.Blues.primaryAccent.current
  ) {
    Text(i18n.tr("Checking for updates\u2026"))
  }
}

@Composable
fun InfoMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit,
) {
  // The border and the icon tint both come from DefaultInfoMessageAccent.
  Message({ InfoMessageIcon() }, modifier, paddingValues, borderColor = DefaultInfoMessageAccent.current, content = content)
}

/**
 * Toggling visible expands or shrinks the info box vertically instead of making it appear or
 * disappear at once.
 */
@Composable
fun DynamicInfoMessage(
  visible: Boolean,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit,
) = MessageAnimatedVisibility(visible) { InfoMessage(modifier, paddingValues, content) }

@Composable
fun WarningMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit,
) {
  // This works like InfoMessage but uses the warning icon and the warning accent.
  Message({ WarningMessageIcon() }, modifier, paddingValues, borderColor = DefaultWarningMessageAccent.current, content = content)
}

@Composable
fun DynamicWarningMessage(
  visible: Boolean,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit,
) = MessageAnimatedVisibility(visible) { WarningMessage(modifier, paddingValues, content) }

@Composable
fun ErrorMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit,
) {
  // This works like InfoMessage but uses the error icon and the error accent.
  Message({ ErrorMessageIcon() }, modifier, paddingValues, borderColor = DefaultErrorMessageAccent.current, content = content)
}

@Composable
fun DynamicErrorMessage(
  visible: Boolean,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit,
) = MessageAnimatedVisibility(visible) { ErrorMessage(modifier, paddingValues, content) }

@Composable
fun ProgressMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  content: @Composable RowScope.() -> Unit,
) {
  // There is no icon and the border color is left unspecified; instead, animatedBorder is appended
  // after the caller's modifier, and it uses the island corner radius so its outline follows the
  // island shape.
  Message(null, modifier.animatedBorder(cornerRadius = islandCornerRadius), paddingValues, Color.Unspecified, content = content)
}

/**
 * Every Dynamic variant and PluginUpdateAvailable go through this wrapper, so they all share the
 * same enter and exit transitions.
 */
@Composable
private fun MessageAnimatedVisibility(
  visible: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable AnimatedVisibilityScope.() -> Unit,
) = FadeInOut(
  visible = visible,
  modifier = modifier,
  enter = defaultVerticalExpandTransition,
  exit = defaultVerticalShrinkTransition,
  content = content,
)

/**
 * This overload turns an image key and a tint into a MessageIcon at the default 2-unit size, then
 * delegates to the lambda overload.
 */
@Composable
fun Message(
  icon: ImageKey,
  iconTint: Color,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  borderColor: Color = Color.Unspecified,
  content: @Composable RowScope.() -> Unit,
) = Message(
  icon = { MessageIcon(icon, iconTint) },
  modifier = modifier,
  paddingValues = paddingValues,
  borderColor = borderColor,
  content = content
)

/**
 * The core box: every other variant ends here, handing over an icon slot, insets and a border
 * color for the Island.
 */
@Composable
fun Message(
  icon: (@Composable RowScope.() -> Unit)? = null,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultMessagePaddings,
  borderColor: Color = Color.Unspecified,
  content: @Composable RowScope.() -> Unit,
) {
  Island(modifier, paddingValues, borderColor = borderColor) {
    HorizontalZebra(1.unit) {
      // A null icon emits nothing, so the content becomes the first child of the row.
      icon?.invoke(this)
      content()
    }
  }
}

/**
 * Uses the connection-active image tinted with the info accent.
 */
@Composable
internal fun InfoMessageIcon() = MessageIcon(GenericImageKeys.connectionActive, DefaultInfoMessageAccent.current)

@Composable
internal fun WarningMessageIcon() = MessageIcon(GenericImageKeys.warning, DefaultWarningMessageAccent.current)

@Composable
internal fun ErrorMessageIcon() = MessageIcon(GenericImageKeys.error, DefaultErrorMessageAccent.current)

/**
 * The size defaults to 2 units, and every icon in this file uses that default.
 */
@Composable
@Suppress("FunctionName")
private fun MessageIcon(
  key: ImageKey,
  tint: Color,
  modifier: Modifier = Modifier,
  imageSize: Dp = 2.unit,
) = Icon(key = key, size = imageSize, tint = tint, modifier = modifier)

/**
 * Message box displaying some text together with a set of actions (e.g., buttons).
 * Actions are placed next to the text when both fit in one line, otherwise they go under the text.
 *
 * @see HorizontalActionsList
 */
@Composable
fun MessageTextAndActions(message: String, modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit) {
  Box(modifier = modifier) {
    // The text must come first and the actions second, because the custom layout reads its
    // children by position.
    CustomFlowRowWithSubcomposition {
      Text(text = message)
      HorizontalActionsList(actions = actions)
    }
  }
}

/**
 * Lays out exactly two children: the first one on the left, the second one either right-aligned on the
 * same line or below the first one when both don't fit in the available width.
 */
@Composable
private fun CustomFlowRowWithSubcomposition(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  SubcomposeLayout(modifier) { constraints: Constraints ->
      val horizontalSpacing = ActionsHorizontalInterval.roundToPx()
      val verticalSpacing = MessageTextVerticalInterval.roundToPx()
      val maxWidth = constraints.maxWidth

      // Measure the content (text and actions)
      val measurables = subcompose(Unit, content).map { it.measure(constraints) }
      // Indexing by position assumes the content emits exactly two layout children; any extra
      // children are measured but never placed.
      val textPlaceable = measurables[0]
      val actionsPlaceable = measurables[1]

      // For example, with maxWidth 300 and spacing 14, a 180-wide text and 100-wide actions need
      // 294 and fit on one line, while a 200-wide text needs 314 and forces the stacked layout.
      val canDisplayHorizontally =
        textPlaceable.width + horizontalSpacing + actionsPlaceable.width <= maxWidth

      if (canDisplayHorizontally) {
        // The width is always maxWidth, so the right-aligned actions sit flush with the
        // container's right edge, and the height is the taller of the two children.
        layout(maxWidth, maxOf(textPlaceable.height, actionsPlaceable.height)) {
          // Place text on the left and actions on the right side of the container
          textPlaceable.placeRelative(0, 0)
          actionsPlaceable.placeRelative(maxWidth - actionsPlaceable.width, 0)
        }
      } else {
        // The stacked height is the sum of both heights plus the gap; for example, text 40, gap 8
        // and actions 36 give 84.
        layout(
          maxWidth,
          textPlaceable.height + verticalSpacing + actionsPlaceable.height
        ) {
          // Place text on the first row and actions below it
          textPlaceable.placeRelative(0, 0)
          // Stacked actions start at the left edge, directly under the text.
          actionsPlaceable.placeRelative(0, textPlaceable.height + verticalSpacing)
        }
      }
    }
}

/**
 * Flow row of horizontal actions (e.g., buttons).
 */
@Composable
fun HorizontalActionsList(modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit) {
  // Buttons wrap onto extra rows when they exceed the width they are given, with horizontal and
  // vertical gaps set by the interval constants.
  FlowRow(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(ActionsHorizontalInterval),
    verticalArrangement = Arrangement.spacedBy(ActionsVerticalInterval),
    content = actions,
  )
}
