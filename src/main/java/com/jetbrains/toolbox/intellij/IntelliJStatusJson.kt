/*
 * Serializable status snapshot of one running IDE process, encoded and decoded by
 * kotlinx.serialization together with its nested mode enum and project entries.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJStatusJson(
    val appMode: IntelliJAppMode,
    val joinLink: String?,
    val isUserPresent: Boolean,
    val secondSinceLastUserActivity: Long,
    val isBackgroundTaskRunning: Boolean,
    val isModalDialogOpen: Boolean,
    val isUiThreadResponsive: Boolean,
    val pid: Long,
    val openProjects: List<IntelliJStatusProject>
) {
    @Serializable
    enum class IntelliJAppMode {
        /**
         * Constants serialize by their names, so renaming one changes the expected JSON value.
         */
        Default,
        RemoteDev,
    }

    @Serializable
    data class IntelliJStatusProject(
        val name: String,
        val path: String?
    )
}
