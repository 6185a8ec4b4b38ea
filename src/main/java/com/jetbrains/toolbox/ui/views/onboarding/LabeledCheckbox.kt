/*
 * Builds a checkbox row in which the Row, not the inner box, owns toggling: the row carries
 * toggleable semantics with the checkbox role and a hand cursor while enabled.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import org.jetbrains.crystal.CheckboxDefaults
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * A checkbox whose label is composed by the caller (the agreement line with its link); the whole
 * row toggles it, and checkboxModifier decorates the box alone (the invalid-state outline).
 */
@Composable
internal fun Checkbox(
    content: @Composable RowScope.() -> Unit,
    checked: Boolean,
    modifier: Modifier = Modifier,
    checkboxModifier: Modifier = Modifier,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Indication is null, so pressing the row draws no ripple; each tap calls onCheckedChange with
    // the negation of checked.
    Row(modifier.toggleable(checked, interactionSource, null, enabled, Role.Checkbox, onCheckedChange).cursor(PointerIcon.Hand, enabled)) {
        // A disabled row dims both the box and the caller's label to half alpha.
        CompositionLocalProvider(LocalContentAlpha provides if (enabled) LocalContentAlpha.current else 0.5f) {
            alignedByBaseline {
                // A null onCheckedChange gives the box no click handling of its own, so a tap is
                // handled once, by the row.
                androidx.compose.material.Checkbox(checked, null, checkboxModifier, enabled, colors = CheckboxDefaults.colors())
            }
            content()
        }
    }
}
