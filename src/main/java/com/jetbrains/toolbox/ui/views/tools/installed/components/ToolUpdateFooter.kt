/*
 * Renders the one-row footer for an installed tool's update. On the left, the Update and Skip
 * buttons and the install progress swap places with a fade, driven by viewState.displayProgress.
 * On the right, an optional "what's new" link appears. The composable keeps no state of its own:
 * the view state decides what is shown, and clicks go out through the caller's callbacks.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
fun ToolUpdateFooter(
    viewState: ToolUpdateFooterViewState,
    onSkip: (UIGenerator) -> Unit = {},
    onUpdate: (UIGenerator) -> Unit = {},
    onCancel: (UIGenerator) -> Unit = {}
) {
    val i18n = LocalI18n.current
    Row(
        Modifier.fillMaxWidth().height(3.5.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both fade blocks sit in one top-start Box, so they overlap in the same spot instead of
        // pushing each other aside. Their flags are opposite, so one fades in while the other
        // fades out.
        Box(contentAlignment = Alignment.TopStart) {
            FastFadeInOut(!viewState.displayProgress) {
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons pass UIGenerator.MOUSE as the trigger source to their
                    // callbacks.
                    Button(text = i18n.tr("Update"), primary = true, onClick = { onUpdate(UIGenerator.MOUSE) })
                    Spacer(Modifier.width(1.unit))
                    Button(text = i18n.tr("Skip"), onClick = { onSkip(UIGenerator.MOUSE) })
                }
            }
            FastFadeInOut(viewState.displayProgress) {
                // onCancel is passed through unchanged, so InstallProgress decides which
                // UIGenerator it reports.
                InstallProgress(
                    state = viewState.installProgress,
                    tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(8.dp, (-8).dp), Alignment.TopEnd),
                    onCancel = onCancel
                )
            }
        }
        // weight(1f) gives this row the remaining width, and Arrangement.End pushes the link to
        // the right edge. The 3-unit start padding keeps the link clear of the left box.
        if (viewState.displayWhatsNewLink) {
            Row(
                modifier = Modifier.padding(start = 3.unit).weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                WhatsNewInToolLink(
                    viewState.whatsNewInTool,
                    UISource.TOOL_SETTINGS,
                )
            }
        }
    }
}
