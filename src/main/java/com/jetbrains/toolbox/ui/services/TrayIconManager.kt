/*
 * Keeps the current tray icon in a state flow, with null meaning hidden, and derives visibility
 * from it; init must run first, because show builds every icon from the stored factory.
 */
package com.jetbrains.toolbox.ui.services

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.TrayIcon

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.random.Random

class TrayIconManager {
    private val trayIcon = MutableStateFlow<TrayIcon?>(null)

    val visible: StateFlow<Boolean> = trayIcon.mapState { it != null }

    private lateinit var trayIconFactory: () -> TrayIcon

    internal fun init(factory: () -> TrayIcon) {
        trayIconFactory = factory
        show()
    }

    fun show() {
        trayIcon.value = trayIconFactory()
    }

    fun hide() {
        // Throws when no icon is shown.
        trayIcon.value!!.hide()
        trayIcon.value = null
    }

    /** Puts the tray icon in one of its two states, shown or hidden, picked at random. */
    fun setRandomTrayIcon() {
        val shown = Random.nextBoolean()
        // Toggles only when the states differ, so hide never meets null.
        if (shown != (trayIcon.value != null)) if (shown) show() else hide()
    }
}
