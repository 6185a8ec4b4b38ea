/*
 * Wires the kitchen sink view model to a real Linux notifications path whose window manager
 * reports the window as focused. It sends two statuses and collects the UI events they produce.
 * Every other dependency is a reflection proxy that throws unless it is given an answer, so a call
 * outside the expected path fails the test. The collector starts before any send, and the test
 * waits, bounded by a timeout, for both messages.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.NotificationsLinux
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.ui.views.DataLoadingState
import java.lang.reflect.Proxy
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import okio.FileSystem
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Test

/** The kitchen sink sends the picked status through the program's notifications (in-app while the window is focused). */
class KitchenSinkViewModelTest {
  /**
   * Each call is answered by passing the method name to answer; by default any call fails and
   * names the method.
   */
  private inline fun <reified T> fake(crossinline answer: (String) -> Any? = { error("unused: $it") }): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

  @Test
  fun `a picked status reaches the window as an in-app notification`() = runBlocking {
    val ui = UIGlobalStateManager()
    val shown = mutableListOf<String>()
    // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
    // collecting when the first notification is sent.
    val collecting = launch(start = CoroutineStart.UNDISPATCHED) {
      ui.events.collect { shown += (it as UIEvent.InAppNotification).message }
    }
    val os = OSIntegrationManagerLinux(
      FileSystem.SYSTEM, CommandLine(emptyArray()), CoroutineScope(Job()), "/tmp/ks-test.log".toPath(),
      fake { "/tmp/ks-test/jetbrains-toolbox" }, fake(), {}, {},
    )
    // Only isWindowFocused is answered, with a flow holding true; any other call on the window
    // manager fails.
    val windowManager = fake<com.jetbrains.toolbox.WindowManager> { if (it == "isWindowFocused") MutableStateFlow(true) else error(it) }
    // Every call on the tools list answers with a flow holding null.
    val toolsList = fake<com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel> { MutableStateFlow(null) }
    // this, the runBlocking scope, is handed to the model, so its coroutines run on the test's
    // single thread.
    val model = KitchenSinkViewModel(
      windowManager, fake(), fake(), fake(), fake(), fake(), fake(), this,
      fake<com.jetbrains.toolbox.ToolViewManager> { toolsList }, NotificationsLinux(ui, os, windowManager),
    )
    model.notificationStatus = DataLoadingState.NoData("No data")
    model.sendNotification()
    model.notificationStatus = DataLoadingState.Bad("Bad data")
    model.sendNotification()
    // Yielding gives the collector and any coroutines the model launched a turn on that thread;
    // withTimeout fails the test after 5000 ms if fewer than two messages arrive.
    withTimeout(5000) { while (shown.size < 2) yield() }
    assertEquals(listOf("No data", "Bad data"), shown)
    // runBlocking waits for its child coroutines, so the endless collector must be cancelled for
    // the test to return.
    collecting.cancel()
  }
}
