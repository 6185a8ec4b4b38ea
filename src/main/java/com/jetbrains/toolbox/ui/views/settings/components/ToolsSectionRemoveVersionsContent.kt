/*
 * Shows a row with a link and the backup disk usage text beside it. Clicking the link sets the
 * caller's shared dialog flag to true; the caller owns that state and reacts to it.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/**
 * Link that opens the dialog for removing previous tool versions,
 * followed by the disk space those backups take up.
 */
internal class ToolsSectionRemoveVersionsContent(
    private val i18n: I18n,
    private val humanizedBackupDiskUsage: String,
    private val dialogState: MutableState<Boolean>
) {

    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            // The click handler is remembered, so every recomposition reuses the lambda built on
            // the first pass. That lambda keeps the dialogState it captured then.
            Link(
                text = i18n.tr("Remove the previous versions…"),
                onClick = remember { { dialogState.value = true } }
            )
            // A fixed gap of 0.75 units keeps the size text from touching the link.
            Spacer(Modifier.width(0.75.unit))
            // The size string is shown exactly as passed in; no formatting happens here.
            SecondaryText(humanizedBackupDiskUsage)
        }
    }

}
