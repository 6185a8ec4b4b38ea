/*
 * Contract for one tab entry: a label drawn in a TextStyle the caller supplies, the tab's content,
 * and per-tab display options.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

interface TabSwitchItem {
    val tabContent: @Composable (TextStyle) -> Unit
    val modifier: Modifier
    val badge: String?
    val tooltip: (@Composable () -> Unit)?
    val scrollable: Boolean
    val enabled: Boolean
    val contentPadding: PaddingValues
    val content: @Composable () -> Unit
}
