/*
 * Shows an "Update all" link that fires one onClick callback from either its hotkey or a mouse
 * click, passing HOTKEY or MOUSE so the caller can tell the two sources apart.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.UpdateAll
import org.jetbrains.crystal.BoxWithHotkey
import org.jetbrains.crystal.Link

@Composable
fun UpdateAllLink(
    modifier: Modifier = Modifier,
    linkModifier: Modifier = Modifier,
    onClick: (UIGenerator) -> Unit
) {
    val i18n = LocalI18n.current

    val updateAllLinkText = i18n.tr("Update all")
    // Keyed on onClick, so the wrapper keeps its identity across recompositions and is rebuilt
    // only when the caller passes a new callback.
    val onClickWithHotKey = remember(onClick) { { onClick(UIGenerator.HOTKEY) } }
    BoxWithHotkey(
        hotkey = UpdateAll,
        tooltip = updateAllLinkText,
        modifier = modifier,
        action = onClickWithHotKey
    ) {
        val onClickWithMouse = remember(onClick) { { onClick(UIGenerator.MOUSE) } }
        Link(
            text = updateAllLinkText,
            onClick = onClickWithMouse,
            modifier = linkModifier
        )
    }
}
