/*
 * Serializable record pairing one string key with one string value.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedV1SafeProperty(
    val key: String,
    val value: String,
)
