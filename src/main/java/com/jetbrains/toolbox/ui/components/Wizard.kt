/*
 * Draws a wizard's step indicator as a row of small dots, one per step. WizardPager lays out count
 * dots with HorizontalZebra and decides which are highlighted, while WizardPagerStep renders each
 * dot and animates its color. In gradual mode the dots only show progress; otherwise each dot is
 * clickable and reports its index through onClick.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

private val DefaultWizardTopPadding = getUnit(3)
private val DefaultWizardBottomPadding = getUnit(4)
private val DefaultWizardHorizontalPadding = getUnit(5)

internal val DefaultWizardNavigatorHeight = getUnit(3)

@Composable
fun WizardPager(selectedIndex: Int, count: Int, gradual: Boolean = true, onClick: ((Int) -> Unit)? = null) {
    HorizontalZebra(spacing = getUnit(1)) {
        repeat(count) { index ->
            if (gradual) {
                // Every step up to the selected one is highlighted
                WizardPagerStep(selected = index <= selectedIndex)
            } else {
                // Only the dot at selectedIndex is highlighted here, so selectedIndex 2 with count
                // 4 lights just the third dot.
                val selected = index == selectedIndex
                val modifier = Modifier.pointerHoverIcon(if (selected) PointerIcon.Default else PointerIcon.Hand)
                val source = remember { MutableInteractionSource() }
                // Keyed on index, selectedIndex and onClick so the remembered lambda is rebuilt
                // when any of them changes and never compares against a stale selection.
                val onClickFun = remember(index, selectedIndex, onClick) {
                    {
                        // Clicking the current dot, or any dot when onClick is null, does nothing.
                        if (index != selectedIndex && onClick != null) {
                            onClick(index)
                        }
                    }
                }

                // A null indication means there is no press effect, so the hover cursor is the
                // only visual cue that a dot is clickable.
                WizardPagerStep(
                    selected = selected,
                    modifier = modifier.clickable(interactionSource = source, indication = null, onClick = onClickFun)
                )
            }
        }
    }
}

@Composable
fun WizardPagerStep(
    selected: Boolean,
    modifier: Modifier = Modifier,
    circleModifier: Modifier = Modifier,
) {
    val color = if (selected) CrystalPalette.Blues.primaryAccent.current else CrystalPalette.General.separator.current
    // When selected flips, the color animates between the two colors instead of switching at once.
    val colorState by animateColorAsState(color, defaultTween(250))
    // The dot is 0.75 units inside a centered 1-unit box, and CornerSize(50) means 50 percent
    // corners, which makes it a circle.
    Box(modifier = modifier.size(getUnit(1)), contentAlignment = Alignment.Center) {
        Surface(
            modifier = circleModifier.size(getUnit(0.75)),
            shape = MaterialTheme.shapes.small.copy(CornerSize(50)),
            color = colorState
        ) {}
    }
}
