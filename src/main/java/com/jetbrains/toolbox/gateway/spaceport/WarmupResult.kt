/*
 * A serializable pair of an optional Warmup, which may be null, and a score kept as a String.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class WarmupResult(
    val warmup: Warmup?,
    val warmupScore: String,
)
