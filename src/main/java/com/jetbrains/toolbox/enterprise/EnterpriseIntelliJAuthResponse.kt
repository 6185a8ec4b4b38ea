/*
 * Models an authentication reply as a sealed hierarchy that kotlinx.serialization decodes
 * polymorphically: the "success" tag yields a token, expiry, extra headers and optional proxy, and
 * the "error" tag yields a category and message.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class EnterpriseIntelliJAuthResponse {
    @Serializable
    @SerialName("success")
    data class Success(
        val accessToken: String,
        @Serializable(InstantAsEpochSecondsSerializer::class)
        val expiresAt: Instant,
        val additionalHeaders: Map<String, String>,
        val proxy: ProxySettings?,
    ) : EnterpriseIntelliJAuthResponse() {
        /**
         * When absent from the payload, host falls back to an empty string and port to zero, while
         * username and password must always be present.
         */
        @Serializable
        data class ProxySettings(
            val type: ProxyType,
            val configurationUrl: String? = null,
            val host: String = "",
            val port: Int = 0,
            val username: String,
            val password: String,
        ) {
            @Serializable
            enum class ProxyType {
                @SerialName("http")
                HTTP,

                @SerialName("socks")
                SOCKS
            }
        }
    }

    @Serializable
    @SerialName("error")
    data class Error(val error: Type, val message: String) : EnterpriseIntelliJAuthResponse() {
        /**
         * With no SerialName annotations, these constants are encoded by their exact names, such
         * as LOGIN_REQUIRED.
         */
        enum class Type {
            CONNECTION_ERROR,
            LOGIN_REQUIRED,
            OTHER_ERROR
        }
    }
}
