package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

/**
 * An item with middle alignment.
 */
@Composable
fun MiddleItem(
    title: @Composable RowScope.() -> Unit,
    size: ItemSize? = ItemSize.SM,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultMiddleItemContentPadding,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    ClickableItem(
        size,
        {
            Row(
                modifier = Modifier.padding(vertical = 0.5.unit),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                title()
            }
        },
        modifier,
        onClick,
        contentPadding,
        interactionSource,
        icon = icon?.let { iconContent ->
            {
                // The top padding matches the title row's 0.5 unit vertical padding, so the icon's
                // top edge lines up with the title's first line rather than centring on it.
                Box(Modifier.padding(top = 0.5.unit), contentAlignment = Alignment.TopStart) {
                    // The size ClickableItem supplies is passed through unchanged.
                    iconContent(it)
                }
            }
        },
        preAction = preAction,
        action = action,
        description = description,
    )
}

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException, so it must be
 * set before any MiddleItem call that omits contentPadding.
 */
private lateinit var DefaultMiddleItemContentPadding: PaddingValues
