/*
 * Renders a demo row that pairs an avatar with two editable inputs, one for a name and one for a
 * seed. Both are prefilled from the active account when one exists and from fixed sample values
 * otherwise. Each input keeps its text in remembered state, so every edit recomposes the row. The
 * avatar is redrawn from the current name and seed, and falls back to the initial values whenever
 * a field is cleared.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.accounts.getJba
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH
import com.jetbrains.toolbox.ui.LocalAccountManager

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit

internal object KitchenSinkNameRow {
    @Composable
    fun RowScope.Content() {
        Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
            val accountManager = LocalAccountManager.current
            val userAccount = accountManager.getJba().activeAccount.value
            // Surrounding whitespace is trimmed from the account's full name; a null account or a
            // null name yields the sample name.
            val initialUserFullName = userAccount?.fullName?.trim() ?: "Jane Doe"
            val initialUserEmail = userAccount?.email ?: "jane.doe@mail.example"
            // The remember lambdas run only on first composition, so a later account change does
            // not reset text already held in the fields.
            var userName by remember { mutableStateOf(TextFieldValue(initialUserFullName)) }
            var userEmail by remember { mutableStateOf(TextFieldValue(initialUserEmail)) }

            // If the name field is cleared, its text is "", so the avatar shows the initial name
            // instead of a blank.
            val displayedName = userName.text.ifEmpty { initialUserFullName }

            Avatar(displayedName,
                seed = userEmail.text.ifEmpty { initialUserEmail }
            )
            Spacer(Modifier.width(2.unit))
            Column(Modifier, Arrangement.Top, Alignment.Start) {
                Row(Modifier, Arrangement.Start, Alignment.Top) {
                    // Aligning the label and input by baseline lines up their text, overriding the
                    // row's top alignment for these children.
                    Label("Name:", Modifier.alignByBaseline())
                    Spacer(Modifier.width(0.5.unit))
                    // Each input is half the tray widget width.
                    Input(
                        value = userName,
                        onValueChange = { userName = it },
                        modifier = Modifier.alignByBaseline().width(TRAY_WIDGET_WIDTH / 2),
                        placeholder = initialUserFullName
                    )
                }
                Spacer(Modifier.height(0.5.unit))
                Row(Modifier, Arrangement.Start, Alignment.Top) {
                    Label("Seed:", Modifier.alignByBaseline())
                    Spacer(Modifier.width(0.5.unit))
                    Input(
                        value = userEmail,
                        onValueChange = { userEmail = it },
                        modifier = Modifier.alignByBaseline().width(TRAY_WIDGET_WIDTH / 2),
                        placeholder = initialUserEmail
                    )
                }
            }
        }
    }
}
