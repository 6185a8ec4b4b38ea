package com.jetbrains.toolbox.api.ui.actions

import com.jetbrains.toolbox.api.localization.LocalizableString

/** An entry of an actions menu. */
interface ActionDescription {
    val label: LocalizableString
}

/** An action the user can run. */
interface RunnableActionDescription : ActionDescription {
    val isEnabled: Boolean get() = true
    val isDangerous: Boolean get() = false
    val isParentDuplicate: Boolean get() = false
    val shouldClosePage: Boolean get() = true
    val isSuitableForEnvironmentView: Boolean get() = true

    /** The icon as a data URL, or null for none. */
    val icon: String? get() = null

    /** Checks the page's input before [run]; false keeps the action from running. */
    fun validate(): Boolean = true
    fun run()
}

/** A separator between groups of actions. */
interface ActionDelimiter : ActionDescription
