/*
 * Supplies a label variant set to the right of other content, offset by start padding.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.getUnit

public object PositionedLabels {
  @Composable
  public fun right(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // The padding is appended after the caller's modifier chain.
    Label(
            text,
            modifier.padding(start = getUnit(1)),
            enabled,
    )
  }
}
