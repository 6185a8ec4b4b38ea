/*
 * Wraps an action description as a UI view model, flattening its label, flags and icon into plain
 * fields. The factory localizes the label and gives non-runnable descriptions fixed defaults. run
 * re-checks enablement and validation before executing.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.api.ui.actions.ActionDelimiter
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.ui.ToggleAction
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.flow.MutableStateFlow

data class ActionModel(
        val builtinActionId: BuiltinActionId?,
        val text: String,
        private val action: ActionDescription,
        val parentDuplicate: Boolean,
        val enabled: Boolean,
        val dangerous: Boolean,
        val shouldClosePage: Boolean,
        val suitableForEnvironmentView: Boolean,
        private val onError: (Throwable) -> Unit = {}
) {

    val delimiter: Boolean = action is ActionDelimiter
    // Non-null only for toggle actions, and refers to the action's own state flow.
    val toggle: MutableStateFlow<Boolean>? = (action as? ToggleAction)?.state
    // Read-only covers descriptions that are neither delimiters nor runnable.
    val readOnly: Boolean = !delimiter && action !is RunnableActionDescription
    val icon: DataUrl? = (action as? RunnableActionDescription)?.icon?.let { DataUrl(it) }

    companion object {
        fun fromActionDescription(action: ActionDescription, i18n: I18n): ActionModel {
            // Non-runnable descriptions get fixed defaults: not a parent duplicate, enabled, not
            // dangerous, page stays open, and suitable for environment view.
            return if (action is RunnableActionDescription) ActionModel(
                    (action as? BuiltinActionDescription)?.id,
                    action.label.localize(i18n),
                    action,
                    action.isParentDuplicate,
                    action.isEnabled,
                    action.isDangerous,
                    action.shouldClosePage,
                    action.isSuitableForEnvironmentView) else ActionModel(
                    (action as? BuiltinActionDescription)?.id,
                    action.label.localize(i18n),
                    action,
                    false,
                    true,
                    false,
                    false,
                    true)
        }
    }


    fun run(): Boolean {
        (action as? RunnableActionDescription)?.run {
            // This return leaves ActionModel.run. isEnabled is read from the description itself,
            // not from the enabled value captured at construction.
            return if (isEnabled && validate()) {
                run()
                true
            } else {
                false
            }
        }

        // Delimiters and other non-runnable actions never run.
        return false
    }
}
