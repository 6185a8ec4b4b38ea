/*
 * General tab entry whose label is any composable. Only tabContent and content are required; the
 * rest default to enabled, scrollable, no badge, no tooltip and defaultTabSwitchContentPadding.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

data class TabSwitchItemImpl(
    override val tabContent: @Composable (TextStyle) -> Unit,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: (@Composable () -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding: PaddingValues = defaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit,
) : TabSwitchItem
