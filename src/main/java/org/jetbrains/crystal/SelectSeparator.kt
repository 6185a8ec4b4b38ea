/*
 * A single shared divider item that is disabled and read-only, has no tooltip, accessible text or
 * test tag, and is drawn as a dash.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

object SelectSeparator : ISelectItem<Nothing>, Separator {
    override val enabled = false
    override val readOnly = true
    override val unsafe = false
    override val tooltip = null
    override val accessibleContent = null
    override val testTag = null
    override val content: @Composable (Boolean) -> Unit = {
        Text("-")
    }
}
