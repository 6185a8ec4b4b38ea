/*
 * Emits one button per item directly into the caller's layout, forming a segmented selector. Each
 * button's shape depends on its position, the item whose value equals selected is marked primary,
 * and a click passes that item's value to onChange.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@Composable
fun <T> ToggleButtonGroup(
    selected: T,
    values: List<ToggleButtonItem<T>>,
    onChange: (T) -> Unit,
) = values.forEachIndexed { idx, v ->
    val shape = when (idx) {
        0 -> MaterialTheme.shapes.small.copy(topEnd = ZeroCornerSize, bottomEnd = ZeroCornerSize)
        values.size - 1 -> MaterialTheme.shapes.small.copy(topStart = ZeroCornerSize, bottomStart = ZeroCornerSize)
        else -> RoundedCornerShape(0.dp)
    }
    // This uses equals, so items with equal values are all shown as selected.
    val isSelected = selected == v.value
    Button(
        v.text,
        // Shift left by the border width so adjacent borders overlap; the selected button is drawn on top.
        Modifier
            .offset(x = -ButtonDefaults.OutlinedBorderSize * idx, y = 0.dp)
            .zIndex(if (isSelected) 1f else 0f),
        primary = isSelected, shape = shape,
        onClick = { onChange(v.value) },
    )
}
