package org.jetbrains.patronus.api.dto.error

import kotlinx.serialization.Serializable

/**
 * The body the server sends with a non-success status.
 */
@Serializable
data class RequestErrorResponseDto(val status: Int, val error: String, val message: String? = null)
