/*
 * Builds a navigator for one window over a JSON state file in a temporary folder and moves it
 * through a tab change, forward steps and back steps. It then builds a second navigator over the
 * same file and checks that the stack it reads back is the one the first run left. Both runs use
 * the same state-manager setup. The first run's scope is cancelled before the second navigator is
 * made.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.settings.ApplicationStateManagerImpl
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.navigation.route.ScreenSerializer
import com.jetbrains.toolbox.ui.window.WindowID
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A window's back-stack is stored and comes back on the next run; a top-level screen drops history; back is labelled with the main tab. */
class NavigatorTest {
  /**
   * Both runs pass this same object as the navigator's window.
   */
  private object Win : WindowID("main")

  /**
   * Each call makes a new navigator with its own state manager reading and writing the given file,
   * passing Screen.Main, Tab.Projects, two no-op callbacks, Win and true as they stand.
   */
  private fun run(file: okio.Path, scope: CoroutineScope) = NavigatorImpl(
    Screen.Main, Tab.Projects, {}, {}, Win,
    NavigationStackStorage(ApplicationStateManagerImpl(file, FileSystem.SYSTEM, scope), ScreenSerializer()), true)

  @Test
  fun `back stack is kept between runs`(@TempDir dir: Path) {
    val file = dir.toOkioPath() / "state.json"
    val scope = CoroutineScope(Dispatchers.Unconfined)
    val first = run(file, scope)
    first.changeTab(Tab.Services)
    first.navigate(Screen.Settings())
    // Settings was opened while the Services tab was current, so back from it is labelled with
    // that tab.
    assertEquals("Services", first.backLabel.rawValue)
    // The title set on the current screen becomes the back label of the next screen pushed, which
    // the second run checks once it is on ThirdParty.
    first.currentScreenTitle = notr("Settings")
    first.navigate(Screen.ThirdParty)
    first.navigate(Screen.Onboarding)
    first.back()
    assertEquals(Screen.Onboarding, first.current.value) // a blocking screen stays
    // Only a forced back leaves Onboarding, so ThirdParty is the top of the stack that gets
    // stored.
    first.back(force = true)
    // Cancelling ends the first state manager's scope, so the second run has only the file to go
    // on.
    scope.cancel()

    val second = run(file, CoroutineScope(Dispatchers.Unconfined))
    assertEquals(Screen.ThirdParty, second.current.value)
    assertEquals("Settings", second.backLabel.rawValue)
    second.back()
    assertEquals(Screen.Settings(), second.current.value)
    // Recents drops the history: back from it lands on Main, not on the Settings screen that was
    // current before.
    second.navigate(Screen.Recents)
    second.back()
    assertEquals(Screen.Main, second.current.value)
  }
}
