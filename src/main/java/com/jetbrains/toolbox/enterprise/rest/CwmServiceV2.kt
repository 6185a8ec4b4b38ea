/*
 * Serializable ServiceV2 subtype whose serial name is "cwm"; it holds one private url field.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cwm")
data class CwmServiceV2(
  private val url: String
) : ServiceV2()
