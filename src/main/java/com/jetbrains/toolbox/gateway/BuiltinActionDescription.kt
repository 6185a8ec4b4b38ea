package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.ui.actions.ActionDescription

/**
 * Description for a built-in action in the Toolbox UI.
 *
 * Provides detailed information about a built-in action, including its unique identifier and general
 * properties defined in the [ActionDescription] interface.
 */
interface BuiltinActionDescription : ActionDescription {

    /**
     * The unique identifier for the built-in action.
     */
    val id: BuiltinActionId
}
