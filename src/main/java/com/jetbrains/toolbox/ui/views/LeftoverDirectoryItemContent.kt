/*
 * Renders a leftover directory as a row of secondary text that underlines while the pointer hovers
 * over it and, on click, asks the view model to open that directory in the file manager.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextDecoration

import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel

import okio.Path.Companion.toPath

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.hoverable

@Composable
internal fun LeftoverDirectoryItemContent(model: LeftoverIDEDirectoriesViewModel, leftoverDir: String, displayText: String) {
    // Hover state is remembered across recompositions, and every change to it recomposes the row.
    val isHovered = remember {
        mutableStateOf(false)
    }
    // Passing this source with a null indication to clickable means no press ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    val textDecoration = if (isHovered.value == false)  TextDecoration.None else TextDecoration.Underline
    // The lambda is recreated only when the model or directory changes, and the string becomes an
    // okio Path only at click time.
    val clickHandler = remember(model, leftoverDir) { { model.openInFileManager(leftoverDir.toPath()) } }

    Row(modifier =
    Modifier
        .pointerHoverIcon(PointerIcon.Hand)
        .hoverable({
            // The first callback marks the row hovered, and the second clears it when the pointer
            // leaves.
            isHovered.value = true
        }, { isHovered.value = false })
        .clickable(interactionSource, null, onClick = clickHandler)
    , horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ){
        // Body2 is copied so that only the decoration changes.
        SecondaryText(displayText, style = MaterialTheme.typography.body2.copy(textDecoration = textDecoration))
    }
}
