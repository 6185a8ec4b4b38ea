/*
 * Keeps a window's history as a stack of earlier screens plus a current screen published as a
 * StateFlow. navigate pushes onto or clears the stack and back pops it. Both refuse to leave a
 * screen that disallows navigation unless forced, and both change state under a lock on this
 * object. After each change the stack plus the current screen is saved under the window id for
 * init to restore, and the callback then gets the screen left and the one entered.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.window.WindowID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

class NavigatorImpl(initialScreen: Screen,
                    selectedMainPageTab: Tab,
                    private val onBeforeNavigate: () -> Unit,
                    private val onAfterNavigate: (NavigationContext) -> Unit,
                    val id: WindowID?,
                    private val navigationStackStorage: NavigationStackStorage,
                    restoreStackIfAvailable: Boolean) : Navigator {
  /**
   * Holds earlier screens only; the current screen is never kept in it.
   */
  private val navigationStack: ArrayDeque<ScreenWithTitle>

  private val _current: MutableStateFlow<Screen>
  override val current: StateFlow<Screen>
  override var currentScreenTitle: LocalizableString

  override val previousScreen: ScreenWithTitle? get() = navigationStack.lastOrNull()

  /**
   * Updated by changeTab, and shown by backLabel when the back target is Main.
   */
  private var mainPageTab = selectedMainPageTab

  init {

    val stack = id?.let(navigationStackStorage::restore)
    if (restoreStackIfAvailable && stack != null) {
      val lastScreen = stack.lastOrNull()
      // The last saved entry becomes current and the rest becomes the stack, which mirrors how
      // storeStack appends the current screen.
      _current = MutableStateFlow(lastScreen?.screen ?: initialScreen)
      navigationStack = ArrayDeque(stack.dropLast(1))
      currentScreenTitle = lastScreen?.title ?: notr("")
    } else {
      _current = MutableStateFlow(initialScreen)
      navigationStack = ArrayDeque()
      currentScreenTitle = notr("")
    }

    current = _current.asStateFlow()
    storeStack()
  }

  override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {
    // Runs before every check, so it fires even when the navigation is then skipped.
    onBeforeNavigate()

    if (_current.value.id == screen.id) {
      return
    }

    if (!_current.value.allowNavigation && !force) {
      Logger.debug("Trying to navigate away from a blocking screen ${_current.value.id}")
      return
    }

    // Entering a top-level screen discards all history, so a later back with an empty stack lands
    // on Main.
    val entersTopLevelScreen = screen is Screen.TopLevelScreen
    val from = synchronized(this@NavigatorImpl) {
      val prevScreen = _current.value
      if (entersTopLevelScreen) {
        navigationStack.clear()
      } else {
        navigationStack.addLast(ScreenWithTitle(_current.value, currentScreenTitle))
      }
      Logger.info("NAVIGATION: ${prevScreen::class.simpleName} ==> $screen")
      _current.value = screen
      // Each new screen starts untitled, and its title is saved with it only when it is pushed.
      currentScreenTitle = notr("")//default
      prevScreen
    }

    storeStack()
    onAfterNavigate(NavigationContext(from, screen, generator))
  }

  override val backLabel: LocalizableString get() {
    val backScreen = previousScreen
    return when (backScreen?.screen) {
      Screen.Main -> trl(mainPageTab.name)
      else -> backScreen?.title ?: trl("Back")
    }
  }

  override fun changeTab(tab: Tab) {
    if(current.value == Screen.Main){
      onBeforeNavigate()
      mainPageTab = tab
    }
  }

  /**
   * Unlike navigate, this does not call onBeforeNavigate.
   */
  override fun back(force: Boolean, generator: FusEnums.UIGenerator) {
    val (from, to) = synchronized(this@NavigatorImpl) {
      val fromScreen = _current.value
      if (!fromScreen.allowNavigation && !force) {
        Logger.debug("Trying to navigate away from a blocking screen ${fromScreen.id}")
        // This return exits back itself, so nothing is stored or reported.
        return
      }

      // An empty stack falls back to Main with an empty title.
      val backScreenWithTitle = navigationStack.removeLastOrNull() ?: ScreenWithTitle(Screen.Main, trl(""))
      Logger.info("NAVIGATION: ${backScreenWithTitle.screen} <== ${fromScreen::class.simpleName}")
      _current.value = backScreenWithTitle.screen
      currentScreenTitle = backScreenWithTitle.title//restore title of screen
      fromScreen to backScreenWithTitle.screen
    }
    storeStack()
    onAfterNavigate(NavigationContext(from, to, generator))
  }

  /**
   * Example: with stack [Main] and current Settings, [Main, Settings] is saved, and init later
   * restores Settings as current with [Main] behind it.
   */
  private fun storeStack() {
    if (id != null) {
      val fullStack = navigationStack.toList() + ScreenWithTitle(current.value, currentScreenTitle)
      navigationStackStorage.store(id, fullStack)
    }
  }
}
