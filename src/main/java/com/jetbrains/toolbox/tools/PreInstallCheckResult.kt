/*
 * Models the three possible results of a pre-install check: it will succeed, it will fail, or it
 * may fail, with only the two failing cases carrying a localizable reason.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString

sealed interface PreInstallCheckResult {
    data object WillSucceed : PreInstallCheckResult

    data class WillFail(val reason: LocalizableString) : PreInstallCheckResult

    data class MayFail(val reason: LocalizableString) : PreInstallCheckResult
}
