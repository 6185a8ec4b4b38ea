/*
 * Draws a clickable text link whose color, alpha and vertical offset react to hover, press, focus
 * and the enabled flag, with an optional icon before the text and an optional external-link icon
 * after it. One interaction source feeds both the clickable modifier and the hover, press and
 * focus readers, so the same pointer events drive the click and the visual feedback. The chosen
 * color and alpha are provided as content color and alpha, which the nested Text reads instead of
 * taking a color argument.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LinkStyle
import org.jetbrains.crystal.theme.LocalLinkStyle

/**
 * Renders a text formatted like link. Similar to the HTML `a` tag.
 *
 * Besides regular click handler it has an optional property [url] that makes [Link] works like
 * a regular HTML link — it opens the URL location on click;
 *
 * @param [text] text to render
 * @param [leadingIcon] an optional leading icon
 * @param [external] makes [Link] render an external link icon (see [ExternalLinkIcon])
 * @param [onClick] the click could also be handled via lambda
 *
 * @see LinkStyle
 */
@Composable
fun Link(
  text: String,
  modifier: Modifier = Modifier,
  url: String? = null,
  enabled: Boolean = true,
  leadingIcon: ImageKey? = null,
  leadingIconSize: Dp = Dp.Unspecified,
  leadingIconSpacer: Dp = 1.unit,
  leadingIconModifier: Modifier = Modifier,
  external: Boolean = !url.isNullOrEmpty(),
  style: LinkStyle = LocalLinkStyle.current,
  onClick: (() -> Unit)? = null,
) {
  val uriHandler = LocalUriHandler.current
  val color = style.color.current
  val hoverColor = style.hoverColor.current

  // Remembered so the same source survives recomposition; a fresh one each time would lose the
  // collected hover and press state.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val isPressed by interactionSource.collectIsPressedAsState()
  val isFocused by interactionSource.collectIsFocusedAsState()

  // The disabled check comes first, so a hovered or focused disabled link still gets the primary
  // text color; any one of hover, press or focus selects the hover color.
  val targetColor = when {
    !enabled -> CrystalPalette.General.primaryText.current
    isHovered || isPressed || isFocused -> hoverColor
    else -> color
  }
  // Enabled links fade to the new color over 100 ms, while disabled ones switch at once through
  // snap.
  val finalColor by animateColorAsState(targetColor, if (enabled) tween(100) else snap())
  // Disabled links draw at half alpha; otherwise the chosen color's own alpha is used, so a hover
  // color with alpha 0.8 gives a content alpha of 0.8.
  val finalAlpha = when {
    !enabled -> 0.5f
    else -> targetColor.alpha
  }
  // While pressed the whole row slides 1 dp down, and on release it returns to 0, giving a pushed
  // look.
  val targetYOffset by if (isPressed) {
    animateFloatAsState(1f, if (enabled) tween(100) else snap())
  } else {
    animateFloatAsState(0f, if (enabled) tween(100) else snap())
  }

  CompositionLocalProvider(LocalContentColor provides finalColor, LocalContentAlpha provides finalAlpha) {
    // Keyed on onClick, url and uriHandler, so the lambda is rebuilt only when one of them
    // changes; the lambda runs first, and only a null url skips openUri.
    val clickHandler = remember(onClick, url, uriHandler) {
      {
        onClick?.invoke()
        if (url != null) uriHandler.openUri(url)
        Unit
      }
    }

    // With indication set to null there is no ripple, so the color and offset changes above are
    // the only press feedback.
    Row(
      modifier
        .cursor(PointerIcon.Hand, enabled)
        .clickable(
          interactionSource = interactionSource,
          indication = null,
          enabled = enabled,
          role = Role.Button,
          onClick = clickHandler,
        )
        .offset(y = targetYOffset.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        if (leadingIcon != null) {
          // an unspecified size follows the current text font size
          val finalLeadingIconSize = when {
            // Dp.Unspecified holds NaN, so the default size resolves to the font size number read
            // as dp, for example 13.sp gives 13.dp.
            leadingIconSize.value.isNaN() -> LocalTextStyle.current.fontSize.value.dp
            else -> leadingIconSize
          }

          Icon(
            leadingIcon,
            null,
            modifier = leadingIconModifier.size(finalLeadingIconSize)
          )
          Spacer(Modifier.width(leadingIconSpacer))
        }

        Text(text, textDecoration = style.textDecoration)
        // By default external is true whenever url is non-empty, so passing a url shows this icon
        // unless the caller turns it off.
        if (external) {
          Spacer(Modifier.width(0.25.unit))
          ExternalLinkIcon()
        }
      }
    }
  }
}

/**
 * Draws the external-link image as a square whose side equals the current font size number in dp,
 * shifted down by 1 dp of top padding so it lines up with the text.
 */
@Composable
fun ExternalLinkIcon(
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
) {
  // sized to the current text font size
  Icon(
    GenericImageKeys.externalLink,
    contentDescription,
    modifier = modifier.padding(top = 1.dp).size(LocalTextStyle.current.fontSize.value.dp),
  )
}
