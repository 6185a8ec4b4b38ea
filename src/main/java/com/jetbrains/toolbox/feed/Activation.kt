/*
 * Serializable feed model with lists of host strings and dominates strings, each read through
 * FeedInterningStringSerializer; absent lists decode as empty.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class Activation(
    val hosts: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
    private val dominates: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList()
)
