/*
 * Gives the manager a factory that counts its calls and builds a tray icon from proxies that fail
 * on any use. It then toggles visibility and checks how many icons were built. The second half
 * matches synthetic Compose key events, built from AWT key codes, against two hotkeys.
 */
package com.jetbrains.toolbox.ui.services

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.jetbrains.toolbox.desktop.TrayIcon
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import java.awt.event.KeyEvent.VK_2
import java.awt.event.KeyEvent.VK_ESCAPE
import java.lang.reflect.Proxy
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Test

/** The tray icon is made when the widget starts, hidden and made again; hotkeys match their exact keys only. */
class TrayIconManagerTest {
  /**
   * A proxy of interface T that throws on every call, so the test fails if the tray icon uses
   * these parts.
   */
  private inline fun <reified T> unused(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("not used: ${m.name}") } as T

  @OptIn(InternalComposeUiApi::class)
  @Test
  fun `tray icon follows show and hide, hotkeys match`() {
    val manager = TrayIconManager()
    var made = 0
    // The factory is the only way an icon is built here, so made counts every build.
    manager.init { made++; TrayIcon(unused(), unused(), unused(), {}, {}, {}, emptyList(), CoroutineScope(Dispatchers.Unconfined)) }
    assertTrue(manager.visible.value)
    manager.hide()
    assertFalse(manager.visible.value)
    manager.show()
    assertTrue(manager.visible.value)
    // The factory ran twice in all over init, hide and show.
    assertEquals(2, made)

    assertTrue(ChangeTabToProjects.matches(KeyEvent(Key(VK_2), KeyEventType.KeyDown, isCtrlPressed = true))) // Linux: Ctrl
    // The same chord with Shift added is rejected, so modifiers must match exactly; a superset of
    // the modifiers is not enough.
    assertFalse(ChangeTabToProjects.matches(KeyEvent(Key(VK_2), KeyEventType.KeyDown, isCtrlPressed = true, isShiftPressed = true)))
    assertTrue(NavigateBack.matches(KeyEvent(Key(VK_ESCAPE), KeyEventType.KeyDown)))
  }
}
