/*
 * Signals that a connection being added already exists, using the same English text for its plain
 * message and its localized form.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

class DuplicateEnvironmentError : EnvironmentError() {
    override val message: String
        get() = "The connection already exists"

    override val localized: LocalizableString = trl("The connection already exists")
}
