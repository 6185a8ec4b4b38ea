/*
 * Fixed strings for OAuth login and API requests, including client credentials, redirect URI,
 * scope and relative endpoint paths; each inline getter returns its literal at every call site.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

object SpaceportAccountConstants {
  inline val SPACEPORT_OAUTH_CLIENT_ID: String get() = "<oauth-client-id>"

  inline val SPACEPORT_OAUTH_SECRET: String get() = "<oauth-client-secret>"
  /**
   * The escaped dollar puts a literal $fields parameter in the query string.
   */
  inline val SPACEPORT_PROFILE_INFO_URL: String get() = "/api/http/team-directory/profiles/me?\$fields=username,name"
  inline val SPACEPORT_ORGANIZATION_INFO_URL: String get() = "/api/http/organization?\$fields=logoId,name"
  /**
   * This path has no leading slash, unlike the two API paths above.
   */
  inline val SPACEPORT_AVATAR_URL: String get() = "d/"
  inline val SPACEPORT_OAUTH_REDIRECT_URI: String get() = "jetbrains://gateway/spaceport/auth"
  inline val SPACEPORT_OAUTH_SCOPE: String get() = "**"
}
