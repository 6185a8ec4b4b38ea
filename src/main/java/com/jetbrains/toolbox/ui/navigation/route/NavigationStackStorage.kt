/*
 * Saves and reloads per-window navigation stacks in the application state, keyed by window name;
 * each screen round-trips through ScreenSerializer as a URL plus its title.
 */
package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import com.jetbrains.toolbox.ui.navigation.ScreenWithTitle
import com.jetbrains.toolbox.ui.window.WindowID

class NavigationStackStorage(
  private val stateManager: ApplicationStateManager,
  private val screenSerializer: ScreenSerializer
) {
  fun store(id: WindowID, stack: List<ScreenWithTitle>) {
    val newState = id.name to stack.mapNotNull {
      // Screens for which the serializer returns null are left out of the saved stack.
      screenSerializer.serialize(it.screen)?.let { url -> ApplicationState.Screen(url, it.title.toDto()) }
    }

    // Map addition replaces any stack saved earlier under the same window name.
    stateManager.updateState { state ->
      state.copy(navigationStacks = state.navigationStacks + newState)
    }
  }

  fun restore(id: WindowID): List<ScreenWithTitle>? {
    // Null means no stack was ever saved for this window; an empty list means one was saved but
    // none of its URLs deserialized.
    val stack = stateManager.state.value.navigationStacks.get(id.name) ?: return null
    return stack.mapNotNull {
      screenSerializer.deserialize(it.url)?.let { s -> ScreenWithTitle(s, it.title.toLocalizableString()) }
    }
  }
}
