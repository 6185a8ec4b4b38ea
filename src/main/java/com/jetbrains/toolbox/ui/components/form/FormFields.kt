/*
 * Enumerates three form sections, each with a display label, as highlight targets.
 */
package com.jetbrains.toolbox.ui.components.form

import org.jetbrains.crystal.animations.HighlightTarget

enum class FormFields(val readableName: String): HighlightTarget {
    Account("Account"),
    Proxy("Proxy"),
    ShellScripts("Shell scripts")
}
