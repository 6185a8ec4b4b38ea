/*
 * Serializable warmup run record; finishedAt may be null, while the other fields are required.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RdWarmupExec(
    val id: String,
    val finishedAt: Datetime?,
    val ideType: IdeType,
    val vcsData: WarmupVcsData
)
