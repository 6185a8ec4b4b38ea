package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Dropdown
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The signed-in account of a provider: its name with a chevron; the menu offers "Log out", which
 * calls [onLogout]. Hovering the name draws a gradient pill behind it.
 */
@Composable
fun AccountDropdown(name: String, onLogout: () -> Unit) {
    val i18n = LocalI18n.current
    val logOut = i18n.tr("Log out")
    val colors = listOf(CrystalPalette.General.hover.current, CrystalPalette.General.dropdownHover.current)
    Dropdown(
        items = remember(logOut) { listOf(MenuItem(logOut)) },
        onItemClick = { onLogout() },
        anchorIndication = remember(colors) { AccountDropdownIndicationFactory(colors) },
    ) {
        HorizontalZebra(0.5.unit, modifier = Modifier.padding(horizontal = 1.unit, vertical = 0.5.unit), verticalAlignment = Alignment.CenterVertically) {
            Label(name)
            Icon(GenericImageKeys.chevronDown)
        }
    }
}
