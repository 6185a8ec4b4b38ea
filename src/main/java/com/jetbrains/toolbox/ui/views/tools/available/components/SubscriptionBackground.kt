/*
 * Builds decorative subscription backgrounds by placing SVG images at fixed sizes relative to the
 * corners of the space the caller provides. Each public background calls the private helper once
 * per image; the helper anchors the image to a corner, and the image's own offset then pushes it
 * partly past the edges.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The caller's modifier carries the image's size and offset. The outer Box fills the parent, then
 * lets the child keep that size even when it is larger than the parent, anchored at the given
 * alignment.
 */
@Composable
private fun PositionedImage(
  painter: Painter,
  alignment: Alignment,
  modifier: Modifier = Modifier,
) {
  // Unbounded so the image may extend past the edges of the available space
  Box(modifier = Modifier.fillMaxSize().wrapContentSize(align = alignment, unbounded = true)) {
    // A null description marks the image as decorative for accessibility; Fit keeps the SVG's
    // aspect ratio within the given size.
    Image(
      painter = painter,
      contentDescription = null,
      modifier = modifier,
      contentScale = ContentScale.Fit
    )
  }
}

/**
 * Anchors two images at the top-end corner and two at the bottom-start corner.
 */
@Composable
fun DulBackground() {
  // In left-to-right layouts, x=101 moves the image right past the end edge, and y=-129 moves it
  // up past the top.
  PositionedImage(
    painter = painterResource("subscriptions/dul/DUL.svg"),
    alignment = Alignment.TopEnd,
    modifier = Modifier.offset(x = 101.dp, y = -129.dp).size(
      width = 879.dp, height = 923.dp
    )
  )

  PositionedImage(
    painter = painterResource("subscriptions/dul/TopRight.svg"),
    alignment = Alignment.TopEnd,
    modifier = Modifier.offset(x = 176.dp, y = -124.dp).size(
      width = 605.dp, height = 286.dp
    )
  )

  // x=-220 moves it left past the start edge; y=42 moves it down past the bottom.
  PositionedImage(
    painter = painterResource("subscriptions/dul/BottomLeftLarge.svg"),
    alignment = Alignment.BottomStart,
    modifier = Modifier.offset(x = (-220).dp, y = 42.dp).size(
      width = 761.dp, height = 529.dp
    )
  )

  PositionedImage(
    painter = painterResource("subscriptions/dul/BottomLeftSmall.svg"),
    alignment = Alignment.BottomStart,
    modifier = Modifier.offset(x = (-100).dp, y = (-60).dp).size(
      width = 284.dp, height = 257.dp
    )
  )
}

/**
 * Anchors five images to all four corners.
 */
@Composable
fun AppBackground() {
  PositionedImage(
    painter = painterResource("subscriptions/app/APP-top.svg"),
    alignment = Alignment.TopStart,
    modifier = Modifier.offset(x = (-277).dp, y = (-87).dp).size(
      width = 681.dp, height = 403.dp
    )
  )
  PositionedImage(
    painter = painterResource("subscriptions/app/APP-bottom.svg"),
    alignment = Alignment.BottomEnd,
    modifier = Modifier.offset(x = 176.dp, y = 146.dp).size(
      width = 863.dp, height = 403.dp
    )
  )
  PositionedImage(
    painter = painterResource("subscriptions/app/TopRight.svg"),
    alignment = Alignment.TopEnd,
    modifier = Modifier.offset(x = 10.dp, y = (-124).dp).size(
      width = 605.dp, height = 286.dp
    )
  )
  PositionedImage(
    painter = painterResource("subscriptions/app/BottomLeft.svg"),
    alignment = Alignment.BottomStart,
    modifier = Modifier.offset(x = (-193).dp, y = (-27).dp).size(
      width = 405.dp, height = 425.dp
    )
  )
  // It is anchored at the top-end corner, but y=173 drops it down toward the middle of the right
  // side.
  PositionedImage(
    painter = painterResource("subscriptions/app/CenterRight.svg"),
    alignment = Alignment.TopEnd,
    modifier = Modifier.offset(x = 138.dp, y = 173.dp).size(
      width = 274.dp, height = 288.dp
    )
  )
}
