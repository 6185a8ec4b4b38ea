/*
 * Renders the zoom control as a translated label followed by a Select built from the state's
 * available scales. Each scale becomes an item whose value is the raw float, whose shown text is a
 * whole percentage and whose accessible text is translated. The state's current scale picks the
 * selected item and is shown in bold in the list, and choosing an item calls the model's
 * onScaleChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit

internal class ZoomSelectSlot(
    private val i18n: I18n,
    private val state: SettingsViewState.Appearance,
    private val model: SettingsViewModel.Appearance,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Label(i18n.tr("Zoom:"))
        val options = state.availableScales.map {
            val scale = it
            // Multiplying by 100 and truncating toward zero gives the percent, e.g. 1.25 becomes
            // 125 and 1.333 becomes 133.
            val label = (scale * 100).toInt()
            SelectItem(
                value = scale,
                accessibleContent = i18n.tr("Zoom to {{scale}}%", "scale" to label.toString()),
                content = { ZoomItemSlot(label, state, scale) }
            )
        }
        // The change handler is remembered until the model instance changes
        val onScaleChange = remember(model) { model::onScaleChange }
        // The dropdown's width is capped, while the selected value and the change handler come
        // from the state and the remembered model reference.
        Select(
            options,
            state.scale,
            dropdownModifier = Modifier.widthIn(max = 13.unit),
            onSelectedChange = onScaleChange,
        )
    }
}

/** One zoom choice, e.g. "125%"; the scale in use is shown in bold. */
@Composable
private fun ZoomItemSlot(label: Int, state: SettingsViewState.Appearance, scale: Float) =
    Text("$label%", fontWeight = if (scale == state.scale) FontWeight.Bold else null)
