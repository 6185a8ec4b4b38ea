/*
 * Renders a snackbar from SnackbarData, with an optional row of buttons. The public
 * DismissableSnackbar makes the Enter and Escape handlers and builds the modifier chain. It turns
 * the data into a message lambda and a nullable action lambda, then passes them to the private
 * overload. That overload draws the Surface and lets snackbarSurfaceContent pick between two
 * layouts. A message with no action uses a single centred line of at least 48dp. A message with an
 * action puts its buttons on a row of their own.
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarData
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.material.Text
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.Strings
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.DropdownElevationOverlay
import org.jetbrains.crystal.decorations.keyboardActions
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun DismissableSnackbar(
  snackbarData: SnackbarData,
  modifier: Modifier = Modifier
) {

  // Keyed on snackbarData, so these handlers are rebuilt only when a different snackbar is shown.
  // The same calls are made by the buttons in snackbarActionLabel.
  val onAction: () -> Unit = remember(snackbarData) { { snackbarData.performAction() } }
  val onDismiss: () -> Unit = remember(snackbarData) { { snackbarData.dismiss() } }

  // The fixed padding and key handling come first in the chain, so the caller's modifier is
  // applied inside them.
  DismissableSnackbar(
    modifier = Modifier
      .padding(2.unit)
      .keyboardActions(
        onEnter = onAction,
        onEscape = onDismiss
      )
      .then(modifier),
    action = snackbarAction(snackbarData),
    shape = DialogShape(),
    content = snackbarContent(snackbarData)
  )
}

@Composable
internal fun snackbarBodyContent(
  content: @Composable () -> Unit
) {
  // Body text taller than MaxSnackbarBodyHeightIn (200dp) scrolls inside this layout instead of
  // making the snackbar taller.
  VerticalScrollableLayout(
    Modifier.fillMaxWidth()
      .requiredHeightIn(max = MaxSnackbarBodyHeightIn),
    content = content
  )
}

private val MaxSnackbarBodyHeightIn = 200.dp

private val HorizontalSpacing = 16.dp
private val HorizontalSpacingButtonSide = 8.dp
private val SeparateButtonExtraY = 2.dp
private val SnackbarVerticalPadding = 6.dp
private val LongButtonVerticalOffset = 12.dp
internal val SnackbarMinHeightOneLine = 48.dp
internal val SnackbarMinHeightTwoLines = 68.dp

private fun snackbarContent(snackbarData: SnackbarData) =
  @Composable {
    WithContentColor(
      color = CrystalPalette.General.primaryText,
    ) {
      snackbarMessage(snackbarData)
    }
  }

/**
 * A null result makes snackbarSurfaceContent fall back to TextOnlySnackbar.
 */
private fun snackbarAction(snackbarData: SnackbarData): @Composable (() -> Unit)? {
  val actionLabel = snackbarData.actionLabel
  return if (actionLabel != null) {
    @Composable {
      // Full width, with 1.unit between buttons and 1.25.unit below the row.
      HorizontalZebra(
        spacing = 1.unit,
        modifier = Modifier.padding(bottom = 1.25.unit)
          .fillMaxWidth()
      ) {
        snackbarActionLabel(actionLabel, snackbarData)
      }
    }
  } else {
    null
  }
}


@Composable
private fun DismissableSnackbar(
  modifier: Modifier = Modifier,
  action: (@Composable () -> Unit)? = null,
  shape: Shape = MaterialTheme.shapes.small,
  backgroundColor: Color = CrystalPalette.General.popupBackground.current,
  contentColor: Color = CrystalPalette.General.primaryText.current,
  elevation: Dp = 0.dp,
  content: @Composable () -> Unit
) {
  // Surface and its content read LocalElevationOverlay from here, so they get
  // DropdownElevationOverlay instead of the theme's overlay.
  CompositionLocalProvider(LocalElevationOverlay provides DropdownElevationOverlay) {
    Surface(
      modifier = modifier,
      shape = shape,
      color = backgroundColor,
      contentColor = contentColor,
      elevation = elevation
    ) {
      snackbarSurfaceContent(
        action = action,
        content = content
      )
    }
  }
}

@Composable
internal fun TextOnlySnackbar(
  content: @Composable () -> Unit,
) {
  // The padding is inside the measured child, so the 48dp minimum and the vertical centring both
  // include it.
  Layout(
    content = {
      Box(
        Modifier.padding(horizontal = HorizontalSpacing, vertical = SnackbarVerticalPadding),
        contentAlignment = Alignment.TopStart
      ) {
        content()
      }
    },
    measurePolicy = remember { TextOnlySnackbarMeasurePolicy },
  )
}

@Composable
internal fun NewLineButtonSnackbar(
  text: @Composable () -> Unit,
  action: @Composable () -> Unit,
) {
  // The end padding is 8dp here and the text box adds another 8dp. The text therefore stops 16dp
  // from the edge, matching the text-only layout, while the buttons sit 8dp from the edge.
  Column(
    modifier = Modifier.fillMaxWidth()
      .padding(
        start = HorizontalSpacing,
        end = HorizontalSpacingButtonSide,
        bottom = SeparateButtonExtraY
      )
  ) {
    Box(
      Modifier.padding(
        top = LongButtonVerticalOffset,
        end = HorizontalSpacingButtonSide,
        bottom = LongButtonVerticalOffset
      ),
    ) {
      text()
    }

    // Pushes the button row to the end edge under the text.
    Box(Modifier.align(Alignment.End)) {
      action()
    }
  }

}

/**
 * The message is "title|body" (see [Strings]): a title alone, a body alone, or a title over a
 * scrolling body.
 */
@Composable
private fun snackbarMessage(snackbarData: SnackbarData) {
  val split = Strings.split(snackbarData.message)
  val title = split.string1
  // With no title, only the body is shown. If the body is missing as well, an empty string is
  // shown.
  if (title.isNullOrEmpty()) {
    snackbarBodyContent { Text(split.string2.orEmpty()) }
  } else {
    VerticalZebra(0.75.unit) {
      Text(title, fontWeight = FontWeight.SemiBold)
      // With no body, the title is shown alone and no scroll area is added.
      split.string2?.let { body -> snackbarBodyContent { Text(body) } }
    }
  }
}

/** The label is "action|dismiss" (see SnackbarInfo.legacyActionLabel); either may be missing. */
@Composable
private fun snackbarActionLabel(actionLabel: String, snackbarData: SnackbarData) {
  val labels = Strings.split(actionLabel)
  // Only the first part becomes the primary button. The second part only dismisses.
  labels.string1?.let { Button(it, primary = true) { snackbarData.performAction() } }
  labels.string2?.let { Button(it) { snackbarData.dismiss() } }
}

/** Text alone on one line, or the text with its action on a row of its own under it. */
@Composable
private fun snackbarSurfaceContent(action: (@Composable () -> Unit)?, content: @Composable () -> Unit) {
  if (action == null) TextOnlySnackbar(content) else NewLineButtonSnackbar(content, action)
}

/** One child, at least [SnackbarMinHeightOneLine] tall, centred vertically and as wide as allowed. */
private val TextOnlySnackbarMeasurePolicy = MeasurePolicy { measurables, constraints ->
  val placeable = measurables.first().measure(constraints.copy(minHeight = 0))
  // When the width is unbounded, the snackbar falls back to the child's own width.
  val width = if (constraints.hasBoundedWidth) constraints.maxWidth else placeable.width
  // Example at density 1: a 30px child gives max(30, 48) = 48, placed at y = (48 - 30) / 2 = 9. A
  // 100px child keeps 100 and sits at y = 0. The final clamp keeps the height within the parent's
  // limits.
  val height = maxOf(placeable.height, SnackbarMinHeightOneLine.roundToPx()).coerceIn(constraints.minHeight, constraints.maxHeight)
  layout(width, height) { placeable.placeRelative(0, (height - placeable.height) / 2) }
}
