package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.geometry.unit

private val ItemTitleIconSize: Float = 24f

// Inline content for the "titleIcon" key: a spacer followed by the resized icon.
fun getTitleIconContent(
    spacer: Float = 0.75.unit,
    icon: @Composable (alternateText: String) -> Unit
) = mapOf<String, InlineTextContent>(
    "titleIcon" to
        InlineTextContent(
            Placeholder(
                width = (spacer + ItemTitleIconSize).sp, height = ItemTitleIconSize.sp,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
            )
        ) { iconDescription ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // This gap between the title text and the icon is counted in the placeholder
                // width.
                Spacer(Modifier.width(spacer.dp))
                Resizer(ItemTitleIconSize.dp) {
                    icon(iconDescription)
                }
            }
        }
)

private fun clickableItemIsFocused(isFocused: State<Boolean>): Boolean = isFocused.value

private fun clickableItemIsHovered(isHovered: State<Boolean>): Boolean = isHovered.value

private fun clickableItemClicked(clicked: MutableState<Boolean>): Boolean = clicked.value

private fun setClickableItemClicked(clicked: MutableState<Boolean>, value: Boolean) {
    clicked.value = value
}

// Runs the click handler only once; later clicks are ignored.
private fun clickableItemOnClick(onClick: () -> Unit, clicked: MutableState<Boolean>) {
    if (!clickableItemClicked(clicked)) {
        onClick()
        // Set only after onClick returns, so if the handler throws, the flag stays false and the
        // next click runs it again.
        setClickableItemClicked(clicked, true)
    }
}
private fun itemMenuTooltipEnabled(tooltipEnabled: MutableState<Boolean>) : Boolean = tooltipEnabled.value

private fun setItemMenuTooltipEnabled(tooltipEnabled: MutableState<Boolean>, value: Boolean) {
    tooltipEnabled.value = value
}

private fun itemMenuHandleOpen(onMenuStateOpen: () -> Unit, tooltipEnabled: MutableState<Boolean>) {
    // The tooltip is turned off before the open callback runs, so it stays hidden while the menu
    // is open and the callback already sees it disabled.
    setItemMenuTooltipEnabled(tooltipEnabled, false)

    onMenuStateOpen()
}

private fun itemMenuHandleClose(onMenuStateClose: () -> Unit, tooltipEnabled: MutableState<Boolean>) {
    // Turned back on before the close callback, mirroring the open path.
    setItemMenuTooltipEnabled(tooltipEnabled, true)

    onMenuStateClose()
}
