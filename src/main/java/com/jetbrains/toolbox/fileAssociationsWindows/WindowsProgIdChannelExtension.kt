/*
 * Serializable channel extension holding a ProgId string, written under the polymorphic tag
 * "progId".
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "progId")
data class WindowsProgIdChannelExtension(val value: String) : ChannelExtension
