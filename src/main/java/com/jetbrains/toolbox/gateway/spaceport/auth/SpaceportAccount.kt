/*
 * Serializable account record for the platform Account interface, built from profile and
 * organization fields plus the instance URL, with id, fullName and the URL host computed once at
 * construction.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.api.core.auth.Account
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl

@Serializable
data class SpaceportAccount(
  private val _id: String,
  val firstName: String,
  val lastName: String,
  val username: String,
  val organizationName: String,
  val organizationLogo: DataUrl? = null,
  val instanceUrl: String
) : Account {
  /**
   * Exposes the private constructor value _id through the interface property.
   */
  override val id: String = _id
  /**
   * Joins the names with one space, so "Ada" and "Lee" give "Ada Lee".
   */
  override val fullName: String = "$firstName $lastName"

  // Host part of the instance URL
  val domain: String = instanceUrl.toHttpUrl().host
}
