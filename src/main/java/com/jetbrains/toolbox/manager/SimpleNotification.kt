/*
 * Describes a notification with text, a link URL and a dismiss callback.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.api.localization.LocalizableString
import java.net.URL

interface SimpleNotification {

    val text: LocalizableString

    val link: URL

    fun onDismiss()
}
