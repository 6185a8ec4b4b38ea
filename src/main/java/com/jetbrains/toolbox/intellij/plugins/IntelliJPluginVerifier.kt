/*
 * Defines a check of a downloaded plugin zip against its plugin id, which reports success, failure
 * or a skipped check.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import okio.Path

/**
 * Contract for plugin integrity verification implementations
 */
interface IntelliJPluginVerifier {
    fun verifyZippedPlugin(path: Path, pluginId: PluginId): Result

    sealed interface Result {
        data object Success : Result
        data object Failure : Result
        data object Skipped : Result
    }
}
