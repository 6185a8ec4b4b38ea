/*
 * Shows an action's status row: a plain loader with the title when the state has no action
 * progress, otherwise a progress loader inside a progress tooltip, followed by a Cancel link. The
 * title, progress value and cancel state are collected as Compose state from the view state's
 * flows, so the row redraws as they emit. Clicking Cancel first cancels the action, then reports a
 * mouse-driven cancel through onCancel.
 */
package com.jetbrains.toolbox.ui.views.tools.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.sample

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.defaultTooltipPlacement
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.testing.LocalTestingEnvironment

@Composable
fun InstallProgress(
  state: InstallProgressViewState,
  tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
  onCancel: (mechanism: FusEnums.UIGenerator) -> Unit
) {

  val i18n = LocalI18n.current
  val title by state.title.collectAsState()

  val actionProgress = state.actionProgress

  Row(
    modifier = Modifier.heightIn(min = 3.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // With no action progress there is no fraction to show, so only the plain loader and title
    // appear.
    if (actionProgress == null) Loader {
      Text(title)
    }
    else {
      // In testing environments the progress is not throttled
      val progressFlow: Flow<Float> = actionProgress.value.let {
        // sample(100) passes on at most the latest value per 100 ms, which limits how often
        // progress changes redraw the row.
        if (LocalTestingEnvironment.current) it else it.sample(100)
      }
      // Starting from the flow's current value lets the first frame show real progress before the
      // sampled flow emits.
      val progress: Float by progressFlow.collectAsState(actionProgress.value.value)
      val progressState by actionProgress.state.collectAsState()

      ProgressTooltip(progress, tooltipPlacement) {
        Loader(progress = progress) {
          Text(title)

          Spacer(Modifier.width(2.5.unit))

          // The link is disabled once the action is cancelled or cannot be cancelled.
          Link(
            i18n.tr("Cancel"),
            enabled = progressState.isCancelable && !progressState.isCanceled,
            onClick = remember(actionProgress, onCancel) {
              {
                actionProgress.cancel(trl("Cancelling…"))
                onCancel(FusEnums.UIGenerator.MOUSE)
              }
            }
          )
        }
      }
    }
  }
}
