package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.RenderProgress
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

// Status row of an installed tool: its title,
// an optional cancel link and a progress bar.

@Composable
private fun ToolActiveStatusRow(state: InstalledToolViewState.ToolActiveStatusRowViewState, onCancel: (() -> Unit)?) {
    val i18n = LocalI18n.current
    Column {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // Weight 1 gives the title the leftover width, which keeps the cancel link at the
            // right end. The row recomposes whenever the title changes.
            Text(
                state.title.collectAsState().value, Modifier.weight(1f),
                style = MaterialTheme.typography.body2,
            )
            // The cancel link appears only when the state allows cancelling and a callback was
            // passed. Without either, the row shows the title alone.
            if (state.isCancellable) {
                if (onCancel != null) {
                    Link(
                        i18n.tr("Cancel"),
                        Modifier.testTag("cancelProcessButton"), onClick = onCancel
                    )
                }
            }

        }
        // The clip comes after the padding, so the rounded corners (half the default progress
        // stroke width) apply to the bar itself, not to the padded area around it.
        RenderProgress(
            state.progress, Modifier
                .padding(top = 0.5.unit, bottom = 0.25.unit)
                .fillMaxWidth()
                .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
        )
    }
}
