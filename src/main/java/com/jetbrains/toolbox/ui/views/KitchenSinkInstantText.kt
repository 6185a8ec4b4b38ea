/*
 * Renders an instant as plain text, formatted with the ISO date-time pattern through a project
 * toString extension that takes a formatter.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.common.datetime.toString
import java.time.format.DateTimeFormatter
import kotlinx.datetime.Instant

internal object KitchenSinkInstantText {
    public val instantText: @Composable (Instant) -> Unit = {
        Text(it.toString(DateTimeFormatter.ISO_DATE_TIME))
    }
}
