/*
 * Declares how split mode is read from a channel, with a nullable result, and how it is set, which
 * returns a Channel.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool

interface IntelliJSplitModeHelper {
    fun getSplitModeState(channel: Channel, ephemeralTool: EphemeralTool): Boolean?

    fun setSplitModeState(channel: Channel, enabled: Boolean): Channel
}
