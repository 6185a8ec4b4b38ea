/*
 * Compose helpers that render a monospace code block with a hover-revealed copy button, and bullet
 * lists whose items can contain clickable links. CodeBlock keeps a local hover flag that pointer
 * enter and exit events switch. That flag fades a copy button in at the block's top-right corner.
 * Bulletpoints prefixes each item with a bullet and passes link clicks to the platform URI
 * handler, and the list overload forwards to the vararg one.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * The colour is read through `.current` during composition, so the background follows the active
 * light or dark theme.
 */
private val CODE_BLOCK_BACKGROUND_COLOR = ThemeColor(
  light = CrystalPalette.Grays.black6,
  dark =  CrystalPalette.Grays.white7,
)

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CodeBlock(code: String) {
  val defaultCodeBlockModifier = Modifier.background(
    color = CODE_BLOCK_BACKGROUND_COLOR.current,
    shape = islandShape
  )
  val defaultCodeBlockPadding = 8.sp
  // The padding is given in sp and converted with the current density, so it scales with font
  // settings like the 12sp text does.
  val blockPadding = LocalDensity.current.run { defaultCodeBlockPadding.toDp() }
  val defaultCodeBlockTextStyle = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Monospace)

  // The flag is remembered across recompositions and starts false, so the button stays hidden
  // until the pointer first enters.
  var isHovered by remember { mutableStateOf(false) }
  val modifier =
    defaultCodeBlockModifier
      .padding(blockPadding)
      .onPointerEvent(PointerEventType.Enter) {
        isHovered = true
      }
      .onPointerEvent(PointerEventType.Exit) {
        isHovered = false
      }

  Box(modifier = modifier) {
    // The minimum height and end padding of COPY_BUTTON_SIZE reserve room for the overlaid button,
    // so even a one-line snippet is tall enough for it and the text never runs under it.
    Box(
      modifier = Modifier
        .heightIn(min = COPY_BUTTON_SIZE)
        .padding(end = COPY_BUTTON_SIZE),
    ) {
      SelectionContainer {
        Text(
          text = code,
          style = defaultCodeBlockTextStyle,
        )
      }
    }

    // The copy button is only shown while the block is hovered
    FadeInOut(
      visible = isHovered,
      modifier = Modifier
        .align(Alignment.TopEnd)
        .padding(start = blockPadding)
    ) {
      CopyToClipboardButton(
        textToCopy = code,
        contentDescription = "Copy code to clipboard",
      )
    }
  }
}

@Composable
fun Bulletpoints(vararg bulletpoints: String) {
  val uriHandler = LocalUriHandler.current
  for (bulletpoint in bulletpoints) {
    val bulletpointString = "\u2022  $bulletpoint"
    // Keyed on uriHandler, so the same click callback is reused until the handler changes.
    val onUri = remember(uriHandler) { uriHandler::openUri }
    TaggedText(bulletpointString, onLinkClick = onUri)
  }
}

@Composable
fun Bulletpoints(bulletpointsList: List<String>) {
  // The list is copied into an array and spread into the vararg overload, so an empty list renders
  // nothing.
  Bulletpoints(*bulletpointsList.toTypedArray())
}
