/*
 * Shows a 400 dp wide, padded panel that tells the user they are not authenticated to the CI
 * system, explains how Patronus is set up, and offers a Log In button. The button calls startAuth
 * on the Patronus UI service read from the composition local.
 */
package com.jetbrains.toolbox.patronus.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.patronus.ui.LocalPatronusUiService
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun PatronusNoAuthScreen() {
    VerticalZebra(
        spacing = getUnit(2),
        modifier = Modifier.width(400.dp).padding(getUnit(7)),
    ) {
        // Read here during composition; the onClick lambda captures this value.
        val uiService = LocalPatronusUiService.current
        // trimIndent removes the indentation shared by the raw string's lines, so the source
        // indentation does not appear on screen. The blank lines inside the string stay as
        // paragraph breaks.
        Text(
            """
            Not authenticated to CI system.
            
            To use Patronus, configure the watched checks repository, the check poll command, and mark Patronus checks in Changelists using #indexer / #reindex.
            
            The polling/publish step runs in the Patronus plugin only and synchronizes status back to Changelists.
        """.trimIndent()
        )
        // The screen keeps no state of its own, so each click calls startAuth again.
        Button(text = "Log In", onClick = {
            // start auth process
            uiService.startAuth()
        })
    }
}
