/*
 * Describes one running tool for the freeze screens: its process id, display data and optional log
 * folder. Data-class equality and copy also include the private channelId.
 */
package com.jetbrains.toolbox.ui.freezedetect

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

data class ToolInfo(
    val pid: Pid,
    private val channelId: ChannelId,
    val productCode: String?,
    val name: String,
    val icon: Image?,
    val logsPath: Path?,
)
