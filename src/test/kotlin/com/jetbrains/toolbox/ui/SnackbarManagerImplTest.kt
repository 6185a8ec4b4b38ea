/*
 * Walks SnackbarManagerImpl through one snackbar's life. It is shown while no window is
 * subscribed, then a window subscribes, the same snackbar is sent again, and it is closed. The
 * first showSnackbar runs in async, and its result is read only after the consumer's answer
 * completes.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.i18n.gettext.Gettext
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Test

/** A snackbar waits for a window to show it, a repeat of a queued one is dropped, closing dismisses it. */
class SnackbarManagerImplTest {
  @Test
  fun `snackbars go to the subscribed window once`() = runBlocking {
    val manager = SnackbarManagerImpl(Gettext.fallback)
    val info = SnackbarInfo("Title", "Body", actionLabel = "OK", id = "one")
    val answer = CompletableDeferred<SnackbarResult>()
    val dismissed = mutableListOf<String>()
    val shown = async { manager.showSnackbar(info) }
    // runBlocking has a single thread, so yield lets the async call run until it suspends inside
    // the manager before the check below.
    yield()
    assertEquals(true, manager.activeSnackbarExists.value)
    manager.subscribe(object : SnackbarEventsConsumer {
      override suspend fun showSnackbar(info: SnackbarInfo) = answer.await()
      override fun dismissSnackbar(info: SnackbarInfo) { dismissed += info.id }
    })
    // The repeat has the same id as the queued snackbar, so it returns NoAction at once instead of
    // waiting.
    assertEquals(SnackbarResult.NoAction, manager.showSnackbar(info))
    // Closing reaches the subscribed consumer's dismissSnackbar with the snackbar's id.
    manager.closeSnackbar(info)
    assertEquals(listOf("one"), dismissed)
    // Completing the answer resumes the consumer's showSnackbar, which passes PrimaryAction back
    // to the first caller.
    answer.complete(SnackbarResult.PrimaryAction)
    assertEquals(SnackbarResult.PrimaryAction, shown.await())
    assertEquals(false, manager.activeSnackbarExists.value)
  }
}
