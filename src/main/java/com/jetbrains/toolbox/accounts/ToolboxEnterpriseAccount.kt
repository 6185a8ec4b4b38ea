/*
 * Holds a Toolbox Enterprise account as a serializable value under the serial name
 * "toolbox-enterprise", encoding refresh times as whole seconds. Accounts are built by decoding a
 * server's JSON user details and pairing them with that server's URL.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("toolbox-enterprise")
public data class ToolboxEnterpriseAccount(
    override val id: String,
    override val email: String? = null,
    override val fullName: String,
    val tbeServerUrl: String = "",
    val role: String = "",
    @Serializable(with = InstantAsEpochSecondsSerializer::class)
    override val lastRefreshedAt: Instant? = null,
    @Serializable(with = DurationAsWholeSecondsSerializer::class)
    override val refreshExpiresIn: Duration? = null
) : Account(), AccountWithEmail {

    /**
     * The role match is exact and case-sensitive, and the default empty role is never admin.
     */
    public val isAdmin: Boolean get() = role == "ADMIN"

    public companion object {
        /**
         * The refresh fields are left null here.
         */
        public fun fromUserDetails(userDetails: String, tbeServerUrl: String): ToolboxEnterpriseAccount {
            val parsedUserDetails = jsonx.decodeFromString(ToolboxEnterpriseUserDetails.serializer(), userDetails)
            // The id joins the user id and the server URL with a hyphen, so user "42" on server
            // "srv" gets "42-srv" and the same user on two servers gets two ids.
            return ToolboxEnterpriseAccount(
                id = parsedUserDetails.id + "-" + tbeServerUrl,
                email = parsedUserDetails.email,
                fullName = parsedUserDetails.username,
                tbeServerUrl = tbeServerUrl,
                role = parsedUserDetails.role
            )
        }

        /**
         * Role and username have no defaults, so decoding fails when either is missing from the
         * JSON.
         */
        @Serializable
        public data class ToolboxEnterpriseUserDetails(
            val id: String,
            val email: String? = null,
            val username: String,
            val role: String
        )
    }
}
