/*
 * Serializable pair of interned strings giving an authenticator's source and token type.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Authenticator(
    @Serializable(with = FeedInterningStringSerializer::class) @SerialName("type") private val source: String,
    @Serializable(with = FeedInterningStringSerializer::class) @SerialName("token_type") private val tokenType: String
){
}
