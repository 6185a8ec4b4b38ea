/*
 * Builds the desktop-side app setup in its constructor: unless the environment is headless, it
 * localizes hot-key names from the UI language setting, sets the application icon and starts
 * keeping the event queue in the given coroutine scope.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.isHeadless
import com.jetbrains.toolbox.desktop.keepEventQueue
import com.jetbrains.toolbox.desktop.localizeHotKeyNames
import com.jetbrains.toolbox.desktop.setAppIcon
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope

class App(
  settingsManager: SettingsManager,
  coroutineScope: CoroutineScope
) {
  init {
    // In a headless environment none of these steps run, so constructing App does nothing beyond
    // this check.
    if (!isHeadless()) {
      localizeHotKeyNames(
        uiLanguage = settingsManager.settings.mapState { it.ui.language },
        coroutineScope = coroutineScope,
        os = OS.type,
      )
      setAppIcon(Icons.appIcon)
      keepEventQueue(coroutineScope)
    }
  }
}
