/*
 * Supplies a composable row slot that places two text links, Restart and Collect logs, side by
 * side in the caller's row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Link

internal object KitchenSinkMessageActions {
    public val messageActions: @Composable RowScope.() -> Unit = {
        Link("Restart") { }
        Link("Collect logs") { }
    }
}
