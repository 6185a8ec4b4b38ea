/*
 * Shows a license prompt: a checkbox above a row with an install button and a cancel button. The
 * checkbox state lives only in this composable and is never passed to the view model, which only
 * receives the accept or decline click. Unchecking the box disables install again, while cancel
 * calls decline at any time.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun LicenseAgreementContent(
    i18n: I18n,
    viewModel: LicenseAgreementViewModel,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Kept across recompositions by remember, but reset to false whenever this content leaves
        // and re-enters the composition.
        var isChecked by remember { mutableStateOf(false) }
        Checkbox(
            text = i18n.tr("I have read and agree with these terms and conditions"),
            checked = isChecked,
            modifier = Modifier.fillMaxWidth(),
            onCheckedChange = { isChecked = it },
        )

        // Vertical gap between the checkbox and the button row.
        Spacer(
            modifier = Modifier.height(2.unit)
        )

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Install stays disabled until the terms are accepted
            Button(
                i18n.tr("Install {{toolName}}", "toolName" to viewModel.toolName),
                enabled = isChecked,
                primary = true,
                onClick = viewModel::accept
            )
            // Horizontal gap between the install and cancel buttons.
            Spacer(modifier = Modifier.size(1.unit))
            Button(i18n.tr("Cancel"), onClick = viewModel::decline)
        }
    }
}
