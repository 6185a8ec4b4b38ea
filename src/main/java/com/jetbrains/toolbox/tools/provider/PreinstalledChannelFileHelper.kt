/*
 * Exposes preinstalled channels as a read-only map keyed by their ChannelId.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.PreinstalledChannel

interface PreinstalledChannelFileHelper {
    val all: Map<ChannelId, PreinstalledChannel>
}
