/*
 * Draws one block per frontend tool queued for cleanup, each with a bold title, a details section
 * in a smaller text style and a Delete… button. The button deletes nothing itself. It only writes
 * the chosen tool into the shared confirmDeleteState, and whatever code reads that state decides
 * what happens next.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.tinylog.kotlin.Logger

/**
 * The caller owns confirmDeleteState and shares it with this class. Here it is only ever written
 * to, with null presumably meaning no pending request, while the tools list is read once per
 * composition.
 */
internal class FrontendToolCleanupRows(
    private val tools: List<FrontendToolCleanupViewState.FrontendTool>,
    private val i18n: I18n,
    private val confirmDeleteState: MutableState<FrontendToolCleanupViewState.FrontendTool?>,
) {
    @Composable
    fun ColumnScope.Content() {
        for (frontendTool in tools) {
            Column() {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The weight(1f) makes this row fill the width the button leaves, which pushes
                    // the button to the right edge. Both rows use alignByBaseline, so the button
                    // text lines up with the title's first baseline.
                    Row(
                        modifier = Modifier.weight(1f).alignByBaseline(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column {
                            Text(
                                i18n.tr("Frontend of {{toolName}}", "toolName" to frontendTool.nameWithVersion),
                                style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
                            )

                            Spacer(modifier = Modifier.height(1.unit))

                            // Texts inside the details that set no style of their own fall back to
                            // body2.
                            CompositionLocalProvider(
                                LocalTextStyle provides MaterialTheme.typography.body2,
                            ) {
                                FrontendToolCleanupDetails(frontendTool, i18n)
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.padding(start = 0.5.unit).alignByBaseline(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Button(
                            i18n.tr("Delete…"),
                            onClick = remember(frontendTool) {
                                {
                                    Logger.debug("Asking to confirm the deletion of cached frontend of " + frontendTool.nameWithVersion)
                                    // A later click on another row's button replaces the earlier
                                    // choice.
                                    confirmDeleteState.value = frontendTool
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
