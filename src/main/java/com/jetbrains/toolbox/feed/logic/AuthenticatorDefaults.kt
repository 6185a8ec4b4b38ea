/*
 * Holds fixed Authenticator presets built from two strings; only Enterprise is visible outside
 * this object.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Authenticator

object AuthenticatorDefaults {
  private val JBA = Authenticator("jetbrains_account", "id_token")
  val Enterprise = Authenticator("enterprise", "access_token")
}
