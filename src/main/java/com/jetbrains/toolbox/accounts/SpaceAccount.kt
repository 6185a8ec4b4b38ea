/*
 * Defines a serializable Space account, tagged "space-account" in polymorphic output, whose
 * refresh instant and duration are stored as whole seconds by custom serializers. The host, id and
 * full name are derived from the profile and instance URL fields.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.time.Duration

@Serializable
@SerialName("space-account")
data class SpaceAccount(
  val firstName: String,
  val lastName: String,
  val username: String,

  val organizationName: String,
  val organizationLogo: DataUrl? = null,
  val instanceUrl: String,
  @Serializable(with = InstantAsEpochSecondsSerializer::class)
  override val lastRefreshedAt: Instant?,
  @Serializable(with = DurationAsWholeSecondsSerializer::class)
  override val refreshExpiresIn: Duration?
) : Account() {

  /**
   * Parsed once at construction; OkHttp's toHttpUrl throws IllegalArgumentException when
   * instanceUrl is not a valid http or https URL.
   */
  val domain = instanceUrl.toHttpUrl().host

  override val id get() = "$username-$instanceUrl"
  override val fullName get() = "$firstName $lastName"
}
