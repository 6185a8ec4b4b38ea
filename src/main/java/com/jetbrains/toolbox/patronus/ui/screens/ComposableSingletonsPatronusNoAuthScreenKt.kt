/*
 * Shows a sign-in prompt as three stacked rows: an h2 heading, an explanatory line and a secondary
 * button. Clicking the button calls startAuth on whatever service LocalPatronusUiService holds at
 * this point in the composition.
 */
package com.jetbrains.toolbox.patronus.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.patronus.ui.LocalPatronusUiService

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.VerticalZebra
import org.jetbrains.crystal.geometry.unit

/**
 * Asks the user to log in to Space and offers a button that starts authentication.
 */
@Composable
fun PatronusNoAuthScreen() {
    VerticalZebra {
        // The service is read while composing, because composition locals can only be read there;
        // the onClick lambda then captures it.
        val uiService = LocalPatronusUiService.current

        Row(modifier = Modifier.padding(bottom = 0.4.unit)) {
            // The h2 style applies only to Text inside this provider, so the rows below keep the
            // inherited style.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h2) {
                Text("Please log in")
            }
        }
        Row {
            Text("Seems like you're not signed in to Space, please do that")
        }
        Row {
            Button(text = "Log In", isSecondary = true, onClick = {
                // start auth process
                uiService.startAuth()
            })
        }
    }
}
