/*
 * Renders a labelled row for stepping a WizardPager through ten pages with back and forward links.
 * The current index is remembered Compose state inside the returned lambda, so each click updates
 * it and recomposes the pager with the new index.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.WizardPager
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import kotlin.math.max
import kotlin.math.min

val KitchenSinkGradualRow: @Composable RowScope.() -> Unit
    get() {
        // Shared by the pager and by the forward link's upper bound, so the index never exceeds
        // the pages shown.
        val totalPageCount = 10
        return {
            var selectedPageIndex by remember { mutableStateOf(0) }
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Label("Gradual:")

                Spacer(modifier = Modifier.width(1.unit))

                WizardPager(selectedPageIndex, totalPageCount)

                Spacer(modifier = Modifier.width(2.unit))

                // Clamped at 0, so on page 0 the back link leaves the index unchanged.
                Link(
                    text = "<",
                    onClick = {
                        selectedPageIndex = max(0, selectedPageIndex - 1)
                    }
                )

                Spacer(modifier = Modifier.width(1.unit))

                // Clamped at totalPageCount - 1, so on index 9 the forward link stays at 9.
                Link(
                    text = ">",
                    onClick = {
                        selectedPageIndex = min(totalPageCount - 1, selectedPageIndex + 1)
                    }
                )
            }
        }
    }
