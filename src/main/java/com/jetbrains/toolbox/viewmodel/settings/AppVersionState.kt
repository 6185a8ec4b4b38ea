/*
 * Holds the build number, the build instant and the text to copy.
 */
package com.jetbrains.toolbox.viewmodel.settings

import kotlinx.datetime.Instant

data class AppVersionState(
        val buildNumber: String,
        val buildDate: Instant,
        val buildTextToCopy: String
)
