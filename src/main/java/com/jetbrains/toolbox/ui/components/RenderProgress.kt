/*
 * Draws a linear progress bar, which is indeterminate when no progress view model is given.
 * Otherwise the bar is determinate, eases toward each new value and is wrapped in a progress
 * tooltip.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.sample
import org.jetbrains.crystal.testing.LocalTestingEnvironment

@Composable
fun RenderProgress(actionProgress: ActionProgressViewModel?, indicatorModifier: Modifier) {
    // A null view model means progress is unknown, so the bar spins indeterminately.
    if (actionProgress == null) {
        LinearProgressIndicator(modifier = indicatorModifier)
    } else {
        val progressFlow = actionProgress.value
        // Throttle progress updates, except in the testing environment
        val flow = if (LocalTestingEnvironment.current) progressFlow else progressFlow.sample(100)
        // The current value seeds the state, so the first frame shows real progress before the
        // flow emits.
        val progress by flow.collectAsState(actionProgress.value.value)
        // The animatable is created once, starting at the first progress value; later values only
        // change its target.
        val animatedProgress = remember { Animatable(progress) }
        ProgressTooltip(progress) {
            LinearProgressIndicator(animatedProgress.value, indicatorModifier)
        }
        // Each new progress value restarts this effect, which cancels the running animation and
        // eases on from the bar's current position.
        LaunchedEffect(progress) {
            animatedProgress.animateTo(progress, ProgressIndicatorDefaults.ProgressAnimationSpec)
        }
    }
}
