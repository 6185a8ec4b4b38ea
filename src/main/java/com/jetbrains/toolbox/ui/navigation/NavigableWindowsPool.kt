/*
 * Applies navigation actions to whichever of the tray widget and main window currently has a
 * navigator. Each perform call returns a result whose orElse block runs only when no navigator was
 * available.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.TrayWidget

class NavigableWindowsPool(private val trayWidget: TrayWidget, private val mainWindow: MainWindowManager) {
    fun performOnFirstShown(action: Navigator.() -> Unit): PerformResults {
        // Takes the tray navigator if present, otherwise the main window's, because navigators()
        // lists the tray first.
        val targetNavigator = navigators().firstNotNullOfOrNull { it } ?: return FailureResults
        targetNavigator.apply(action)
        return SuccessResults
    }

    fun performOnAll(action: Navigator.() -> Unit): PerformResults {
        val targetNavigators = navigators().mapNotNull { it }
        if(targetNavigators.isEmpty()) return FailureResults
        targetNavigators.forEach { it.apply(action) }
        return SuccessResults
    }

    private fun navigators(): List<Navigator?> {
        return listOf(trayWidget.navigator, mainWindow.navigator)
    }

    /**
     * Callers chain orElse after a perform call to handle the case where no window was shown.
     */
    interface PerformResults {
        fun orElse(block: () -> Unit)
    }

    private object SuccessResults : PerformResults {
        override fun orElse(block: () -> Unit) {
        }
    }

    private object FailureResults : PerformResults {
        override fun orElse(block: () -> Unit) {
            block()
        }
    }
}
