package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

// Small clickable item; the title is laid out in a row shifted down by half a unit.
@Composable
fun SmallItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    icon: (@Composable ((Dp) -> Unit))? = null,
    preAction: (@Composable (BoxScope.(Dp) -> Unit))? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    contentPadding: PaddingValues? = DefaultItemContentPadding,
) {
    // Size is fixed to ItemSize.S here; every other slot, including a null onClick or null
    // contentPadding, is forwarded to ClickableItem unchanged, so only the title gets the extra
    // wrapping.
    ClickableItem(
        ItemSize.S,
        content = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(top = 0.5.unit)
            ) {
                // The title lambda runs with this Row as its RowScope receiver, and the half-unit
                // top offset applies to the title only, not to icon, action or description.
                title()
            }
        },
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        icon = icon,
        preAction = preAction,
        action = action,
        description = description,
    )
}
