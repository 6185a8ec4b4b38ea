/*
 * Serializable list of VM options to add; a missing field decodes as an empty list.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class VmOptionsV1(
    val vmOptionsToAdd: List<String> = emptyList(),
)
