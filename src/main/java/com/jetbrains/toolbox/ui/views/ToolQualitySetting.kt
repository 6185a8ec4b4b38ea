/*
 * A labelled drop-down of update options with the current option's description beneath it. The
 * choice is not stored here: current comes from the caller, and a pick goes out through
 * setCurrent. The shown value changes only when the caller passes a new current.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit

/** Which releases updates take (release, EAP…), with the chosen option's description below. */
@Composable
fun ToolQualitySetting(
    options: List<InstalledToolSettingsViewState.UpdateOption>,
    current: InstalledToolSettingsViewState.UpdateOption?,
    setCurrent: (InstalledToolSettingsViewState.UpdateOption) -> Unit,
) {
    val i18n = LocalI18n.current
    Column(Modifier.padding(horizontal = 2.unit, vertical = 1.unit), verticalArrangement = Arrangement.spacedBy(0.5.unit)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            Label(i18n.tr("Update to:"))
            // The item type is nullable so a null current can be passed in; a null pick is dropped
            // before setCurrent.
            Select<InstalledToolSettingsViewState.UpdateOption?>(
                options.map { SelectItem(it.text, it) }, current, onSelectedChange = { it?.let(setCurrent) }
            )
        }
        // Shows nothing when current is null or its description is empty.
        current?.description?.takeIf { it.isNotEmpty() }?.let { SecondaryText(it) }
    }
}
