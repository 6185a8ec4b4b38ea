package com.jetbrains.toolbox.accounts.jba

/**
 * Built-in JetBrains Account addresses and OAuth client. Placeholder hosts: the internal
 * `jetbrains_account` settings (baseUrl, configUrl, oauth2ClientId) point them elsewhere.
 */
object JBAConstants {
    const val JBA_BASE_URL = "https://account.example"
    const val JBA_OAUTH_FALLBACK_URL = "https://oauth.account.example"
    const val JBA_CONFIG_URL = "$JBA_BASE_URL/config/toolbox.xml"
    const val JBA_OAUTH_CLIENT_ID = "toolbox"
}
