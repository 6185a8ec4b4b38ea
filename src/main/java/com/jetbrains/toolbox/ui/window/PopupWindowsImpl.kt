/*
 * Opens popup windows through ComposeWindowManager, and keeps no state between calls.
 * showProjectPopup builds a fresh navigator under ProjectPopupID, starting at the tool's Welcome
 * screen, and provides it to the tray-widget content. The popup is always on top, not resizable,
 * and closes when it loses focus. showDummyPopup shows a fixed 200 by 100 box with centered text.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.WindowStateStorage
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.Screen
import org.tinylog.kotlin.Logger

/**
 * Undecorated popups that close when they lose focus. The project popup shows the tool's welcome
 * screen (its projects) at the point the IDE gives, in the tray widget's size.
 */
class PopupWindowsImpl(
    private val composeWindowManager: ComposeWindowManager,
    private val toolboxUi: ToolboxUi,
    private val navigatorFactory: NavigatorFactory,
) : PopupWindows {

    override fun showProjectPopup(channelId: ChannelId, point: Point?) {
        val screen = Screen.Welcome(channelId)
        val navigator = navigatorFactory.createNavigator(ProjectPopupID, screen) {}
        // A null point or Point.zero gives the platform's default position. Otherwise the
        // coordinates are used as dp, so (100, 40) becomes WindowPosition(100.dp, 40.dp).
        val position = point?.takeIf { it != Point.zero }?.let { WindowPosition(it.x.dp, it.y.dp) } ?: WindowPosition.PlatformDefault
        Logger.info("Showing the project popup for $channelId")
        // The size is fixed to the predefined tray-widget dimensions.
        composeWindowManager.showWindow(
            size = DpSize(WindowStateStorage.PredefinedTrayWidget.width, WindowStateStorage.PredefinedTrayWidget.height),
            position = position,
            title = "Projects",
            undecorated = true,
            resizable = false,
            alwaysOnTop = true,
            closeOnFocusLost = true,
        ) {
            // The same Welcome screen object is both the navigator's start and the content's
            // initial screen.
            CompositionLocalProvider(LocalNavigator provides navigator) {
                toolboxUi.TrayWidgetContent(screen)
            }
        }
    }

    override fun showDummyPopup() {
        composeWindowManager.showWindow(
            size = DpSize(200.dp, 100.dp),
            title = "Popup",
            undecorated = true,
            alwaysOnTop = true,
            closeOnFocusLost = true,
        ) {
            // The box fills the whole window and centers its text.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Popup") }
        }
    }
}
