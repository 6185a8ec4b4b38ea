/*
 * A do-nothing Navigator for places that need one but have no real window. It permanently reports
 * Screen.Main, has no previous screen and uses empty labels. Its navigation and tab calls are
 * ignored.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object EmptyNavigator : Navigator {
    /**
     * Nothing ever writes to this flow, so collectors only ever see Screen.Main.
     */
    override val current: StateFlow<Screen> = MutableStateFlow(Screen.Main)

    override val previousScreen: ScreenWithTitle? = null

    override val backLabel: LocalizableString = notr("")
    override var currentScreenTitle: LocalizableString = notr("")

    override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {}

    override fun back(force: Boolean, generator: FusEnums.UIGenerator) {}

    override fun changeTab(tab: Tab) {}
}
