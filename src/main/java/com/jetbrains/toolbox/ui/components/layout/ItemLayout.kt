package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * All sides are zero, so by default there are no side gaps and a pre-action box gets no size.
 */
private val NoItemContentPadding = PaddingValues()

/**
 * A composable that lays out a title, an optional description and optional icon, pre- and post-actions in a row.
 *
 * @param modifier provided from the top-level and applied to the root of the composable
 * @param size defines the size of the icon
 * @param contentPadding dictates the padding of the layout; start and end padding also size the pre-action area
 * @param icon optional icon that is placed to the left of the text element. This can be used both for icons, images or
 *             combination of both
 * @param preAction optional action that is drawn to the left of the text element. This can be any composable and is
 *                  drawn inside a box sized by the start padding
 * @param action optional action that is drawn to the right of the text element. This can be any composable
 * @param title is a required title composable that is placed in its own row
 * @param description composable drawn under the title
 */
@Composable
fun Item(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = NoItemContentPadding,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
  // Only the top and bottom padding go on the row. Start and end padding become the spacers or
  // pre-action box inside it, so a pre-action can sit in that space.
  Row(
      modifier = modifier
          .fillMaxWidth()
          .padding(top = contentPadding.calculateTopPadding(), bottom = contentPadding.calculateBottomPadding())
          .animateContentSize(animationSpec = fastTween()),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
  ) {
    // Start and end are resolved against the layout direction, so in right-to-left layouts the
    // pre-action appears on the right.
    val layoutDirection = LocalLayoutDirection.current
    val startPadding = contentPadding.calculateStartPadding(layoutDirection)
    val endPadding = contentPadding.calculateEndPadding(layoutDirection)

    // Without a pre-action, a spacer of the same width keeps the text where it would be with one.
    if (preAction == null) {
      Spacer(Modifier.width(startPadding))
    } else {
      // requiredSize makes a square of startPadding on each side and ignores the row's
      // constraints, so the pre-action fills exactly the start padding area. It is centred
      // vertically while the rest of the row is top-aligned. With zero start padding the box has
      // no size.
      Box(
          modifier = Modifier.requiredSize(startPadding).align(Alignment.CenterVertically),
          contentAlignment = Alignment.Center
      ) {
        preAction(startPadding)
      }
    }
    icon?.let {
      it(size.iconSize)
      // The 1.5 unit gap is added only when an icon is present.
      Spacer(Modifier.width(1.5.unit))
    }
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
      HorizontalZebra(
          1.unit,
          modifier = Modifier.heightIn(min = 3.unit),
          content = {
            Row(
                modifier = Modifier.weight(1f).alignByBaseline(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
              // The title defaults to h3, and its own content can override this.
              CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h3) {
                title()
              }
            }
            if (action != null) {
              alignedByBaseline {
                action()
              }
            }
          }
      )
      description?.let {
        WithContentColor(CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2) {
          it()
        }
      }
    }
    Spacer(Modifier.width(endPadding))
  }
}
