/*
 * Renders an image decoded from the icon data-URL string as a button that runs onClick, tinted
 * with the theme's primary text colour. Callers create an instance and invoke it inside
 * composition, which wires up click feedback, a hand cursor and a fixed size.
 */
package com.jetbrains.toolbox.ui.components.gateway

import com.jetbrains.toolbox.DataUrl
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role

import com.jetbrains.toolbox.ui.components.ImageFromDataUrl

import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.theme.CrystalPalette

internal class AutocompleteGroupIcon(
    private val icon: String,
    private val onClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The interaction source is remembered so press and hover state survive recomposition, and
        // the same source feeds the indication that draws click feedback.
        val interactionSource = remember { MutableInteractionSource() }
        val indication = rememberDefaultIndication(getUnit(0.5))
        // Padding comes after clickable and before size, so the clickable area includes the
        // padding: a 1.5-unit image plus 0.5 units on each side gives a 2.5-unit target.
        ImageFromDataUrl(
            imageContent = DataUrl(icon),
            modifier = Modifier
                .clickable(interactionSource, indication, role = Role.Button, onClick = onClick)
                .pointerHoverIcon(PointerIcon.Hand).padding(getUnit(0.5)).size(getUnit(1.5)),
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
        )
    }
}
