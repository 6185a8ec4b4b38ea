/*
 * Draws one picker entry as a row of a fixed-size checkmark slot and the entry text, vertically
 * centered with a one-unit gap between them.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

/** A list entry of the language and region pickers: a checkmark before the current entry. */
@Composable
fun ListItemWithCheckmark(text: String, checked: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(1.unit)) {
        // The slot keeps its two-unit size when unchecked, so the texts of all entries line up.
        Box(Modifier.size(2.unit)) {
            if (checked) Icon(GenericImageKeys.checkmark, size = 2.unit)
        }
        // Long names are cut to one line with an ellipsis.
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
