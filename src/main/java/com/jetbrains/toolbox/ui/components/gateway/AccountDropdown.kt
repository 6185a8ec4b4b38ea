package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The signed-in account: its avatar and [fullName] in a pill that highlights on hover, opening a
 * menu whose one item logs out through [onLogOut].
 */
@Composable
fun AccountDropdown(fullName: String, onLogOut: () -> Unit) {
    val i18n = LocalI18n.current
    val colors = listOf(CrystalPalette.General.hover.current, CrystalPalette.General.dropdownHover.current)
    Menu(
        listOf(MenuItem(i18n.tr("Log out"), onClick = onLogOut)),
        anchorIndication = remember(colors) { AccountDropdownIndicationFactory(colors) },
    ) {
        Row(Modifier.padding(horizontal = 1.unit, vertical = 0.5.unit), verticalAlignment = Alignment.CenterVertically) {
            Avatar(fullName, size = 3.unit)
            Text(fullName, Modifier.padding(start = 1.unit))
        }
    }
}
