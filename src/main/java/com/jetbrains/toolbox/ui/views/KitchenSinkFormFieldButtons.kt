/*
 * Returns row content with one button per FormFields entry, labelled by its readableName; a click
 * asks the navigator to open the settings screen with that entry as the initially highlighted
 * field.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.Button

fun KitchenSinkFormFieldButtons(
    navigator: Navigator
): @Composable RowScope.() -> Unit {

    return  {
        FormFields.entries.map {
            // The click lambda captures this iteration's entry, so each button opens settings on
            // its own field.
            Button(
                text = it.readableName,
                onClick = {
                    navigator.navigate(
                        Screen.Settings(
                            initialHighlightedField = it
                        )
                    )
                })
        }
    }
}
