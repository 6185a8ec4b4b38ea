/*
 * Base for environment failures: a Throwable whose subclasses must give a plain message and
 * localized text, and may add details, an icon and a description.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree

abstract class EnvironmentError : Throwable() {
    abstract override val message: String
    abstract val localized: LocalizableString
    open val detailed: LocalizableString? = null
    open val icon: String? = null
    open val description: List<DescriptionTree>? = null
}
