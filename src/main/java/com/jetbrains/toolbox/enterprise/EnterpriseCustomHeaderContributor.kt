/*
 * Supplies extra HTTP headers from the current enterprise config, read fresh on every call and
 * tagged as an external source.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.CustomHeaderSource

/**
 * Contributes additional headers from the enterprise config, if present
 */
class EnterpriseCustomHeaderContributor(private val configManager: EnterpriseConfigManager) : CustomHeaderContributor {

    override val source: CustomHeaderSource
        get() = CustomHeaderSource.EXTERNAL


    override fun customHeaders(): Map<String, String> {
        // Returns an empty map when enterprise mode is off or the config sets no headers.
        return configManager.config.value?.machineConfig?.additionalHeaders ?: emptyMap()
    }
}
