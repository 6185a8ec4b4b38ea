/*
 * Formats a description's date-time into display text by passing each call to the receiver's trd.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import kotlinx.datetime.LocalDateTime

class DescriptionDateFormatter(val receiver: I18n) : (LocalDateTime) -> String by { databaseDate ->
    receiver.trd(databaseDate)
}
