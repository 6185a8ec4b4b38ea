/*
 * Result of creating the application: either a ready ToolboxApplication instance or a signal that
 * the process should exit.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ToolboxApplication

sealed class ToolboxApplicationCreationResult {
    data object ShouldExit : ToolboxApplicationCreationResult()
    data class Success(val toolboxApplication: ToolboxApplication) : ToolboxApplicationCreationResult()
}
