/*
 * Serializable feed model listing install steps; a missing steps field decodes to an empty list.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalInstallAction(
    val steps: List<AdditionalInstallStep> = emptyList()
)
