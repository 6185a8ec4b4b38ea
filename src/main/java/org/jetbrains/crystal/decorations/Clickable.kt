/*
 * Wraps Foundation's clickable with the button role and no click label. It adds a hand cursor that
 * appears only while the modifier is enabled.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role

@Composable
fun Modifier.clickable(
    enabled: Boolean,
    indication: Indication?,
    interactionSource: MutableInteractionSource? = remember {
        MutableInteractionSource()
    },
    onClick: () -> Unit,
) = clickable(
    interactionSource = interactionSource,
    indication = indication,
    enabled = enabled,
    onClickLabel = null,
    role = Role.Button,
    onClick = onClick
).cursor(PointerIcon.Hand, enabled)
