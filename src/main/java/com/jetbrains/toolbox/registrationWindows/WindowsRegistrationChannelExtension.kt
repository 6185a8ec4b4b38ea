/*
 * Holds a Windows uninstall registration as a channel extension, read from JSON under the type tag
 * "windowsToolRegistration".
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.JsonNames

/**
 * If managedByToolbox is missing it reads as true, and uninstallString also accepts the JSON key
 * "uninstallerExecutable".
 */
@Serializable
@SerialName("windowsToolRegistration")
data class WindowsRegistrationChannelExtension(
    val uninstallId: String,
    val managedByToolbox: Boolean = true,
    @JsonNames("uninstallerExecutable")
    val uninstallString: String? = null
) : ChannelExtension
