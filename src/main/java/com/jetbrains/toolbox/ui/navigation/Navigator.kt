package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.StateFlow

/**
 * A window's screen stack: the current screen, the one behind it, and moves between them.
 */
interface Navigator {
    val current: StateFlow<Screen>
    val previousScreen: ScreenWithTitle?
    val backLabel: LocalizableString
    var currentScreenTitle: LocalizableString

    fun navigate(screen: Screen, force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    fun back(force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    fun changeTab(tab: Tab)
}
