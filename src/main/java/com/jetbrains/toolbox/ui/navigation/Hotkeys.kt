/*
 * Declares the app's keyboard shortcuts as Hotkey values, each a list of key codes for the input
 * library. Most shortcuts pair CONTROL_OR_META with a letter or digit. Some are fixed keys, and
 * one depends on the operating system. The platform choice is made once, when these top-level
 * values are first initialised.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.common.platform.OS
import java.awt.event.KeyEvent
import org.jetbrains.crystal.input.CONTROL_OR_META
import org.jetbrains.crystal.input.Hotkey

val NavigateBack: Hotkey = Hotkey(KeyEvent.VK_ESCAPE)
private val Enter: Hotkey = Hotkey(KeyEvent.VK_ENTER)
private val LineBreak: Hotkey = Hotkey(KeyEvent.VK_SHIFT, KeyEvent.VK_ENTER)
private val Paste: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_V)
val ChangeTabToTools: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_1)
val ChangeTabToProjects: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_2)
val ChangeTabToServices: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_3)
val UpdateAll: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_U)
val UpdateToolbox: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_T)
val UpdateSelectedTool: Hotkey = Hotkey(KeyEvent.VK_SPACE)
/**
 * Alt+Equals is given as an alternative combination, so either it or Alt+Plus can trigger this
 * action.
 */
val ProjectAddToFavorites: Hotkey =
    Hotkey(
        KeyEvent.VK_ALT,
        KeyEvent.VK_PLUS,
        listOf<Hotkey>(Hotkey(KeyEvent.VK_ALT, KeyEvent.VK_EQUALS)))
/**
 * On macOS the shortcut is Alt+Backspace, and on other systems Alt+Delete. OS.isMac is read once
 * at initialisation.
 */
val ProjectHide: Hotkey =
    Hotkey(KeyEvent.VK_ALT, if (OS.isMac()) KeyEvent.VK_BACK_SPACE else KeyEvent.VK_DELETE)
val HideAvailableTools: Hotkey = Hotkey(KeyEvent.VK_CONTROL, KeyEvent.VK_H)
val NavigateToSettings: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_COMMA)
val NavigateToKitchenSink: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_K)
val NavigateToGateway: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_G)

val CheckForUpdates: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_R)
val Search: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_F)
val QuitApp: Hotkey = Hotkey(CONTROL_OR_META, KeyEvent.VK_Q)
