package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.educational.progress.SessionId
import com.jetbrains.toolbox.feed.ApplicationType

/**
 * A `jetbrains://educational` request to open a course: which course from which source, in which
 * tools (of at least [minToolVersion]) with the plugin of at least [minPluginVersion] from
 * [pluginChannel]; [courseParams] are the link's other query parameters, passed on to the plugin.
 */
data class OpenCourseRequest(
    val courseId: String,
    val source: String,
    val compatibleToolIds: List<ApplicationType>,
    val minToolVersion: BuildNumber,
    val minPluginVersion: BuildNumber,
    val pluginChannel: String,
    val sessionId: SessionId,
    val needToLogin: Boolean,
    val courseParams: Map<String, String>,
)
