/*
 * Renders an icon button that, in multi-window mode, closes the window it sits in and opens the
 * main window, optionally at a given screen. Settings, the main window manager, the current window
 * and the statistics manager all come from composition locals. A click runs its steps on the Swing
 * dispatcher and then records a usage counter tagged with the calling window.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalMainWindowManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.defaultTooltipPlacement
import org.jetbrains.crystal.LocalWindowDescriptor

@Composable
fun OpenInMainWindowAction(
  modifier: Modifier = Modifier,
  tooltipText: String? = null,
  tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
  screen: Screen? = null,
  icon: ImageKey? = null,
  isLargeButton: Boolean = false,
  statisticsSourceWindow: FusEnums.ReportedWindow,
  beforeScreenShown: (() -> Unit)? = null
) {
  val settings by LocalSettingsManager.current.settings.collectAsState()
  val mainWindowManager = LocalMainWindowManager.current
  val windowController = LocalWindowDescriptor.current
  val statisticsManager = LocalStatisticsManager.current

  // Nothing is drawn when multi-window mode is off or no main window manager is provided, so
  // callers need no check of their own.
  if (settings.internal.multiWindowMode && mainWindowManager != null) {
    Box(modifier) {
      TooltipArea(tooltipText, tooltipPlacement = tooltipPlacement) {
        IconButton(
          key = icon ?: GenericImageKeys.wideWindow,
          onClick = remember(windowController, beforeScreenShown, mainWindowManager, screen, statisticsManager, statisticsSourceWindow) {
            {
              // A fresh scope not tied to composition, so disposing this button's composition does
              // not cancel the steps below.
              CoroutineScope(Dispatchers.Swing).launch {
                windowController.close()

                beforeScreenShown?.invoke()

                mainWindowManager.showMainWindow(screen)

                statisticsManager.logger.log(Fus.Counters.WindowManagement.openInMainWindowAction, statisticsSourceWindow)
              }
            }
          },
          isLarge = isLargeButton
        )
      }
    }
  }
}
