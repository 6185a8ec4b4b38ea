/*
 * Opens a hidden window and then a dialog through the manager, then removes the dialog. After each
 * step it checks the list's order by type or title, and the shown flag. The hidden window alone
 * never counts as shown.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Windows asked for are kept in the list the Compose application draws; only visible ones count as shown. */
class ComposeWindowManagerTest {
  @Test
  fun `shown windows are listed and counted until closed`() {
    val manager = ComposeWindowManager()
    manager.showWindow(DpSize(400.dp, 700.dp), title = "Widget", visible = false) {}
    assertFalse(manager.isAnyWindowShownFlow().value)

    manager.showDialog(DpSize(200.dp, 100.dp), title = "Popup", undecorated = true) {}
    assertTrue(manager.isAnyWindowShownFlow().value)
    assertEquals(listOf(WindowType.WINDOW, WindowType.DIALOG), manager.windows.map { it.type })

    // Removing the last entry, the dialog, leaves only the hidden window, so nothing counts as
    // shown again.
    manager.removeWindow(manager.windows.last())
    assertFalse(manager.isAnyWindowShown())
    assertEquals(listOf("Widget"), manager.windows.map { it.title })
  }
}
