/*
 * Builds and caches one navigator per window, choosing its first screen and whether it may restore
 * a saved stack. ScreenManager supplies the first screen, and it is handed the navigator
 * afterwards to reset its blocking screen. Settings storage supplies the main page tab, and the
 * stack storage is passed on for saving and restoring. The registry saver runs before each
 * navigation, and a callback logs a close statistics event for the screen being left.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.window.WindowID
import java.util.concurrent.ConcurrentHashMap

class NavigatorFactory(private val screenManager: ScreenManager,
                       private val storageManager: StorageManager,
                       private val navigationStackStorage: NavigationStackStorage,
                       private val statisticsManager: StatisticsManager) {

  /**
   * Keyed by window id; a later call with the same id returns the first navigator and ignores its
   * new initial screen and saver.
   */
  private val navigators = ConcurrentHashMap<WindowID, Navigator>()
  fun createNavigator(id: WindowID, initialScreen: Screen?, registrySaver: () -> Unit) =
    navigators.getOrPut(id) {
      val actualInitialScreen = screenManager.initialScreen(initialScreen)
      // Restore only when no screen was requested and screenManager.initialScreenOrNull offers
      // none; by the second branch initialScreen is already null, so createNavigator(id, null,
      // saver) with nothing from screenManager restores the saved stack.
      val shouldRestoreStack = when {
        initialScreen != null -> false
        screenManager.initialScreenOrNull(initialScreen) != null -> false
        else -> true
      }

      // Read once, so the navigator starts on the tab saved at creation time and later storage
      // changes do not reach it.
      val selectedMainPageTab = storageManager.storage.value.selectedMainPageTab
      // Only the listed source screens log an event; leaving any other screen is not reported.
      val onAfterNavigation = { navigationContext: NavigationContext ->
        when (val from = navigationContext.from) {
          is Screen.Settings -> statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.CLOSE
            generator = navigationContext.generator
          }

          is Screen.WhatsNewInAvailableTool -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.CLOSE
            generator = navigationContext.generator
            withTool(from.distributionId.toolId, from.distributionId.buildNumber)
          }

          is Screen.WhatsNewInApp -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.CLOSE
            generator = navigationContext.generator
          }

          is Screen.WhatsNewInCurrentApp -> statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.CLOSE
            generator = navigationContext.generator
            withSelf(Build.buildNumber.toString())
          }

          is Screen.ThirdParty -> statisticsManager.logger.log(Fus.Counters.UI.thirdPartySoftware,
                                                               FusEnums.UIAction.CLOSE,
                                                               navigationContext.generator)

          is Screen.LeftoverIDEDirectories -> statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            action = FusEnums.UIAction.CLOSE
            generator = navigationContext.generator
          }

          else -> {}
        }
      }

      // resetBlockingScreen runs on every call, including when the navigator comes from the cache.
      NavigatorImpl(
        actualInitialScreen,
        selectedMainPageTab,
        onBeforeNavigate = registrySaver,
        onAfterNavigate = onAfterNavigation,
        id,
        navigationStackStorage,
        restoreStackIfAvailable = shouldRestoreStack
      )
    }.also { screenManager.resetBlockingScreen(it) }
}
