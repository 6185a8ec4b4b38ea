/*
 * Declares a serializable type with no properties, so it encodes with no fields.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

@Serializable
class ReSharperDto()
