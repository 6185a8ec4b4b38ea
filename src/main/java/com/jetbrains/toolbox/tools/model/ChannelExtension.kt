package com.jetbrains.toolbox.tools.model

/**
 * Declares no members, so implementing it requires no methods.
 */
interface ChannelExtension {
}
