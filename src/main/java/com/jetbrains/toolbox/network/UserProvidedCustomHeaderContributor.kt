/*
 * Supplies one user-configured API key header, or an empty map when either the configured header
 * name or the stored header value is empty.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SettingsManager

class UserProvidedCustomHeaderContributor(private val settingsManager: SettingsManager) : CustomHeaderContributor {
    override val source: CustomHeaderSource = CustomHeaderSource.USER_DEFINED

    override fun customHeaders(): Map<String, String> {
        val apiHeaderName = settingsManager.settings.value.advanced.apiKeyHeader
        if (apiHeaderName.isEmpty()) {
            return emptyMap()
        }
        val apiHeaderValue = settingsManager.apiKeyHeaderValue
        // Both name and value must be non-empty before any header is returned.
        if (apiHeaderValue.isEmpty()) {
            return emptyMap()
        }
        return mapOf(apiHeaderName to apiHeaderValue)
    }
}
