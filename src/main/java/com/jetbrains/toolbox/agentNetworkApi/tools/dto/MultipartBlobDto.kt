package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * Messages used to transfer a binary blob in several parts.
 */
@Serializable
sealed interface MultipartBlobDto {
  @Serializable
  data class BeginDto(val contentType: String,

                      /**
                       * Number of the parts that will be transmitted, if known
                       */
                      val parts: Long? = null) : MultipartBlobDto

  /**
   * Holds one chunk of the blob as Base64 text, because a String field cannot carry raw binary
   * bytes.
   */
  @Serializable
  data class PartDto(val base64Content: String) : MultipartBlobDto

  @Serializable
  data object EndDto : MultipartBlobDto

  @Serializable
  data class ErrorDto(val reason: String) : MultipartBlobDto
}
