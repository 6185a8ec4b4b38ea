/*
 * Keeps saved UI state for each window in memory. It lives only as long as this holder.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ui.window.WindowID

internal class SavedStateHolder {

    private val savedStates: MutableMap<WindowID, MutableMap<String, List<Any>>> = mutableMapOf()

    fun saveState(id: WindowID, stateMap: Map<String, List<Any>>) {
        // This replaces any earlier state for the window. Copying detaches the stored map from the
        // caller's map, but the lists inside are shared.
        savedStates[id] = mutableMapOf<String, List<Any>>().apply {
            putAll(stateMap)
        }
    }

    fun restoreState(id: WindowID): Map<String, List<Any>> {
        return savedStates[id] ?: emptyMap()
    }
}
