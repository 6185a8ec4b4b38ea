/*
 * Queues two confirmations from coroutines on the runBlocking scope and answers them in turn
 * through the dialog model the manager exposes. It checks that each caller gets its own answer,
 * that the second dialog waits for the first, and that the window is asked to show once per
 * dialog.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.WindowManager
import java.lang.reflect.Proxy
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Test

/** Confirmation dialogs show the window, come one at a time and hand back the user's answer. */
class DialogManagerImplTest {
  @Test
  fun `dialogs are shown one at a time and return the answer`() = runBlocking {
    var shown = 0
    // The proxy counts showWindow calls and fails on any other call.
    val window = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WindowManager::class.java)) { _, m, _ ->
      if (m.name == "showWindow") shown++ else error("not used: ${m.name}")
    } as WindowManager
    val manager = DialogManagerImpl(this, window)
    val first = async { manager.showConfirmation("Remove?", "Really", "Remove", "Cancel") }
    val second = async { manager.showConfirmation("Leave?", "", "Leave", "Stay") }
    // One yield lets both async blocks start and suspend inside showConfirmation, so the first
    // request is published.
    yield()

    val dialog = manager.dialogRequests.value as ConfirmationDialogViewModel
    assertEquals("Remove?" to "Remove", dialog.title to dialog.okButtonText)
    dialog.answer(true)
    assertTrue(first.await())
    val next = manager.dialogRequests.value as ConfirmationDialogViewModel
    assertEquals("Leave?", next.title)
    next.answer(false)
    assertFalse(second.await())
    // With both dialogs answered, no request is left.
    assertNull(manager.dialogRequests.value)
    assertEquals(2, shown)
  }
}
