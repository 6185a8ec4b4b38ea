package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * Represents app's background state
 */
interface ApplicationBackgroundState {
    /**
     * true while the application is in the background
     */
    val isBackground: StateFlow<Boolean>
}
