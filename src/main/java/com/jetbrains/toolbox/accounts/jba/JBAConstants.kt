package com.jetbrains.toolbox.accounts.jba

/**
 * Built-in JetBrains Account addresses and OAuth client. Placeholder hosts; the system property
 * `toolbox.jba.url` moves both hosts (a local stand-in). The internal `jetbrains_account` settings
 * would point them elsewhere too, but only in a build with `Build.allowSpoofingJBAConfig`, which is false.
 */
object JBAConstants {
    private val url get() = System.getProperty("toolbox.jba.url")?.takeIf { it.isNotBlank() }
    val JBA_BASE_URL get() = url ?: "https://account.example"
    val JBA_OAUTH_FALLBACK_URL get() = url ?: "https://oauth.account.example"
    val JBA_CONFIG_URL get() = "$JBA_BASE_URL/config/toolbox.xml"
    const val JBA_OAUTH_CLIENT_ID = "toolbox"
}
