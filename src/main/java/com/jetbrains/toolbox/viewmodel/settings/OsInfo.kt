/*
 * Pairs the platform OS type with a presentable display name.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.common.platform.OS

data class OsInfo(
        val type: OS.Type,
        val presentableName: String,
)
