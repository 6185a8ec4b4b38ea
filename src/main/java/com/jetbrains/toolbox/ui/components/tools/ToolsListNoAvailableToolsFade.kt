/*
 * Shows NoAvailableToolsWarning for the given connectedToTbe flag as content inside an
 * AnimatedVisibilityScope.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal class ToolsListNoAvailableToolsFade(
    private val connectedToTbe: Boolean
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        NoAvailableToolsWarning(
            connectedToTbe = connectedToTbe
        )
    }
}
