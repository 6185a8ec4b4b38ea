/*
 * Shows a fixed-height footer that switches between an install button and an install-progress
 * view, depending on whether the view state carries progress. Both children are stacked in one
 * Box, left-aligned, and fade in and out against each other on the same flag. Install clicks
 * report the distribution id with MOUSE as the generator. Cancel requests from the progress view
 * pass through the generator they were given and go out only when the state has a channel id.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ToolInstallFooter(
    viewState: ToolInstallFooterViewState,
    onInstall: (DistributionId, UIGenerator) -> Unit,
    onCancel: (ChannelId, UIGenerator) -> Unit
) {
    // A non-null progress value is the only switch between the button and the progress view.
    val displayProgress = viewState.installProgress != null
    Box(
        modifier = Modifier.Companion.fillMaxWidth()
            .height(3.5.unit),
        contentAlignment = Alignment.Companion.CenterStart
    ) {
        FastFadeInOut(visible = !displayProgress) {
            Button(
                text = viewState.installText,
                modifier = Modifier.Companion.testTag("installButton"),
                primary = true,
                onClick = { onInstall(viewState.distributionId, UIGenerator.MOUSE) }
            )
        }

        FastFadeInOut(visible = displayProgress) {
            // The nullable progress is read again here to get a non-null value; when it is null,
            // nothing is drawn inside this fade.
            viewState.installProgress?.let { installProgress ->
                val placement = TooltipPlacement.CursorPoint(
                    offset = DpOffset(
                        x = 8.dp,
                        y = (-8).dp
                    ),
                    alignment = Alignment.Companion.TopEnd
                )

                // The tooltip opens 8dp right of and 8dp above the cursor. If channelId is null, a
                // cancel request is dropped without calling onCancel.
                InstallProgress(installProgress, placement, { uiGenerator ->
                    viewState.channelId?.let {
                        onCancel(
                            it,
                            uiGenerator
                        )
                    }
                })
            }
        }
    }
}
