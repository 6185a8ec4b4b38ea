package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.tools.model.State

import okio.Path

/**
 * Returns the expanded IntelliJ config directory of the current default config directories,
 * or null if there are none.
 */
val State.intelliJConfigDirectory: Path?
    get() {
        // Without current default config directories there is nothing to expand, so this is null.
        val configDirectories = this.getCurrentDefaultConfigDirectories() ?: return null
        return configDirectories.config.expanded
    }
