/*
 * Draws one block per leftover tool entry, in list order. Each block shows the tool's bold name
 * and its details in the body2 text style, a Delete button, and the entry's actions below. The
 * Delete button removes nothing itself. It writes the entry into the caller-supplied
 * confirmDeleteState, and whoever observes that state carries the flow on. An empty tools list
 * draws nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.tinylog.kotlin.Logger

class LeftoverIDEDirectoriesToolList(
    val tools: List<LeftoverIDEDirectoriesViewState.ToolWithInfo>,
    val i18n: I18n,
    private val confirmDeleteState: MutableState<LeftoverIDEDirectoriesViewState.ToolWithInfo?>,
    val fileManagerName: String?,
    val model: LeftoverIDEDirectoriesViewModel,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        tools.forEach { toolWithInfo ->
            Column {
                Row(Modifier.fillMaxWidth()) {
                    // weight(1f) gives the name and details column all width left over after the
                    // button row, which pushes the button to the trailing edge; alignByBaseline
                    // lines up its first baseline with the button row.
                    Row(Modifier.weight(1f).alignByBaseline()) {
                        Column {
                            Text(
                                text = toolWithInfo.tool.fullName,
                                style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
                            )
                            Spacer(modifier = Modifier.height(1.unit))
                            // Makes body2 the default style for Text inside leftoverToolDetails,
                            // so the details need no explicit style argument.
                            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                                leftoverToolDetails(toolWithInfo, i18n)
                            }
                        }
                    }
                    Row(Modifier.padding(start = 0.5.unit).alignByBaseline()) {
                        // Keyed on toolWithInfo, so the same lambda instance survives
                        // recomposition for an unchanged entry, and a different entry gets a new
                        // one.
                        val action: () -> Unit = remember(toolWithInfo) {
                            {
                                Logger.debug("Asking to confirm the deletion of the leftover IDE directories for ${toolWithInfo.tool.displayName}")
                                // This is a single slot, so only one entry can await confirmation
                                // at a time; clicking Delete on a second tool replaces the first.
                                confirmDeleteState.value = toolWithInfo
                            }
                        }
                        Button(text = i18n.tr("Delete…"), enabled = true, onClick = action)
                    }
                }
                Spacer(modifier = Modifier.height(1.unit))
                VerticalZebra(spacing = 1.unit) {
                    // The model and the nullable fileManagerName are passed through unchanged to
                    // the actions for this entry.
                    leftoverToolActions(
                        toolWithInfo = toolWithInfo,
                        fileManagerName = fileManagerName,
                        i18n = i18n,
                        model = model,
                    )
                }
            }
        }
    }
}
