/*
 * Builds a large card by filling the slots of Item at size L. The title slot shows the name
 * followed by an optional action, and the description slot stacks the description above optional
 * links. The icon, modifier and padding pass through to Item.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.geometry.getUnit

@Composable
fun Card(
    name: @Composable RowScope.() -> Unit,
    description: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
    icon: (@Composable (Dp) -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
    links: @Composable (ColumnScope.() -> Unit)? = null
) {
    Item(
        size = ItemSize.L,
        title = {
            CompositionLocalProvider(
                value = LocalTextStyle provides MaterialTheme.typography.body1.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            ) {
                name()
                // With no action, the title holds only the name.
                if (action != null) {
                    action()
                }
            }
        },
        modifier = modifier,
        contentPadding = contentPadding,
        icon = if (icon != null) {
            { size -> icon(size) }
        } else {
            null
        },
        description = {
            Column(
                modifier = Modifier.padding(start = getUnit(1), top = getUnit(0.5)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The description lambda needs a RowScope receiver, which this Row provides.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    description()
                }
                // Without links, the block ends right after the description, with no trailing
                // spacer.
                if (links != null) {
                    Spacer(Modifier.height(getUnit(1.5)))
                    links()
                }
            }
        }
    )
}
