// Stand-in for org.jetbrains.jewel.ui.component.Icon (not served by any registry here): draws a plain
// placeholder (a rounded outline) for an icon key, at 16 dp unless the modifier sizes it.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.icons.IconKey

@Composable
fun Icon(key: IconKey, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = Color.Gray) {
  val described = if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier
  Canvas(modifier.then(Modifier.size(16.dp)).then(described)) {
    val stroke = size.minDimension / 8
    drawRoundRect(tint, cornerRadius = CornerRadius(stroke * 2), style = Stroke(stroke))
  }
}
