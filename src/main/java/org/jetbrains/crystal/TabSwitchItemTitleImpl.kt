/*
 * Tab entry with a plain string title, rendered as Text in whatever TextStyle the caller passes.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

data class TabSwitchItemTitleImpl(
    val title: String,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: (@Composable () -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding: PaddingValues = defaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit,
) : TabSwitchItem {
    /**
     * Declared in the class body rather than the constructor, so it is left out of equals,
     * hashCode, toString and copy, and title decides those instead.
     */
    override val tabContent: @Composable (TextStyle) -> Unit
        get() = {
            Text(
                text = title,
                style = it
            )
        }
}
