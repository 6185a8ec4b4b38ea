package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Snackbar demo: an input for the snackbar text, a button that opens the snackbar
 * and a "text-only" toggle; the opened snackbar is shown while it is set.
 *
 * @receiver the [RowScope] must be provided in the composable calling it
 */
@Composable
fun RowScope.KitchenSinkRowContent() {
    val snackbarManager = LocalSnackbarManager.current
    // Coroutines launched here are cancelled when this row leaves the composition.
    val scope = rememberCoroutineScope()
    var textOnlyChecked by remember { mutableStateOf(false) }
    // TextFieldValue keeps the cursor and selection along with the text, so editing does not reset
    // them on recomposition.
    var snackbarText by remember { mutableStateOf(TextFieldValue("")) }
    // The same string is the input placeholder and the defaultText passed to openSnackbar.
    val defaultText = "Snackbar text"
    var snackbarInfo by remember { mutableStateOf<SnackbarInfo?>(null) }

    VerticalZebra(itemSpacing = getUnit(1)) {
        Input(value = snackbarText, onValueChange = { snackbarText = it }, placeholder = defaultText)
        HorizontalZebra(itemSpacing = getUnit(1), verticalAlignment = Alignment.CenterVertically) {
            Button("Open snackbar", enabled = true, onClick = {
                scope.launch {
                    // Arguments are read from state when the launched coroutine runs, so later
                    // edits do not change this call.
                    openSnackbar(
                        snackbarManager = snackbarManager,
                        snackbarText = snackbarText,
                        defaultText = defaultText,
                        textOnlyChecked = textOnlyChecked,
                        snackbarInfo = snackbarInfo
                    )
                }
            })

            // Flips the stored state instead of using the callback's value.
            Checkbox("text-only", textOnlyChecked) { textOnlyChecked = !textOnlyChecked }

            FadeInOut(visible = snackbarInfo != null) {
                snackbarContent(scope, snackbarManager, snackbarInfo)
            }
        }
    }
}
