/*
 * Two serializable id kinds, image and text, each wrapping a string.
 */
package com.jetbrains.toolbox.agentNetworkApi.data.dto

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Sealed, so only these nested kinds can implement it.
 */
@Serializable
sealed interface DataIdDto {
    val value: String

    @Serializable
    @JvmInline
    value class ImageIdDto(override val value: String) : DataIdDto {
    }
    @Serializable
    @JvmInline
    value class TextIdDto(override val value: String) : DataIdDto {
    }
}
