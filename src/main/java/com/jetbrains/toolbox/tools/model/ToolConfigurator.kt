package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.StateFlow

/**
 * Sealed, so direct subtypes must be declared in this package and module.
 */
sealed interface ToolConfigurator {
    
    /**
     * Implementations that don't override this show a generic label.
     */
    val displayName: StateFlow<LocalizableString>
        get() = SingleStateFlow(trl("Configuring…"))

    /**
     * Indicates the priority of the configurator in relation to other configurators.
     */
    val priority get() = Priority.DEFAULT
    
    /**
     * Constants are declared from highest to lowest, so ordinal order runs downward.
     */
    enum class Priority { HIGHEST, HIGH, DEFAULT, LOW }
}
