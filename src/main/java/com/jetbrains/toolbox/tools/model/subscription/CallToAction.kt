/*
 * Pairs a localizable label with a localizable link for a call-to-action.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.LocalizableUrl

data class CallToAction(val text: LocalizableString, val url: LocalizableUrl)
