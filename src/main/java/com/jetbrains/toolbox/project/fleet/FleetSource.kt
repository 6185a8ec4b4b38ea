/*
 * Describes one Fleet install or available release used when scanning for projects.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.tools.model.ChannelId

internal data class FleetSource(val channelId: ChannelId?, val majorVersion: String)
