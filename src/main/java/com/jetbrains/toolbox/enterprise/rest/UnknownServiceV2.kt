package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Service of type "unknown".
 */
@Serializable
@SerialName("unknown")
internal data object UnknownServiceV2 : ServiceV2()
