/*
 * Holds one flag saying whether an available tool installation is unmanaged.
 */
package com.jetbrains.toolbox.ui.components.tools

data class AvailableToolInstallation(
    val isUnmanaged: Boolean
)
