package com.jetbrains.toolbox.accounts.space

/**
 * The OAuth client this program registers as on Space instances, and where Space sends the user back.
 */
object SpaceAccountConstants {
    const val SPACE_OAUTH_CLIENT_ID = "toolbox"
    const val SPACE_OAUTH_SECRET = "toolbox-desktop"
    const val SPACE_OAUTH_REDIRECT_URI = "jetbrains://toolbox/space/auth"
}
