package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an entry with any key absent still decodes. newOpen is private, so
 * it is serialized but cannot be read outside this class.
 */
@Serializable
data class ProjectSettings(
    @SerialName("favorite")
    val favorite: Boolean = false,
    @SerialName("hidden")
    val hidden: String = "",
    @SerialName("hiddenFromRecents")
    val hiddenFromRecents: String = "",
    @SerialName("newOpen")
    private val newOpen: ChannelId? = null,
    @SerialName("launchMethod")
    val launchMethod: String? = null,
) {

    /**
     * Where a project is hidden: from the whole environment or only from the recent projects list.
     */
    enum class HiddenFrom {
        Environment,
        Recents
    }
}
