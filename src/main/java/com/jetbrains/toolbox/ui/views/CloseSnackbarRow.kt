/*
 * Renders a top-aligned row holding a narrow spacer and a close button, for use inside an
 * animated-visibility scope. Pressing the button launches a coroutine on the given scope that
 * hands the snackbar currently stored in snackbarInfo to closeSnackbarAction. A snackbar must
 * therefore be stored there when the button is pressed.
 */
package com.jetbrains.toolbox.ui.views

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

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit

@Composable
fun AnimatedVisibilityScope.CloseSnackbarRow(
    scope: CoroutineScope,
    snackbarManager: SnackbarManager,
    snackbarInfo: MutableState<SnackbarInfo?>
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Spacer(modifier = Modifier.width(1.unit))

        // The callback is rebuilt only when scope or manager changes; snackbarInfo is read when
        // the coroutine runs, so it always sees the current value.
        val onClick = remember(scope, snackbarManager) { {
            scope.launch { closeSnackbarAction(snackbarManager, snackbarInfo) }
            // Returning Unit gives the lambda type () -> Unit instead of returning the launched
            // Job.
            Unit
        } }
        Button(
            "Close snackbar",
            onClick = onClick
        )
    }
}
