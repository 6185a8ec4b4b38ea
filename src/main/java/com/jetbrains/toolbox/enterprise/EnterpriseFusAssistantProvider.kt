/*
 * Supplies a usage-statistics assistant whose endpoint comes from the cached enterprise service
 * list, and is active only while that list holds a data collection service.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.rest.DataCollectionServiceV2
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.fus.FusAssistant
import com.jetbrains.toolbox.fus.FusAssistantProvider
import okhttp3.HttpUrl.Companion.toHttpUrl

class EnterpriseFusAssistantProvider(serviceCache: EnterpriseServiceCache) : FusAssistantProvider {
    /**
     * Derived state holding the first DataCollectionServiceV2 among the cached services, or null
     * when there is none.
     */
    private val dataCollectionService = serviceCache.cache.mapState { services ->
        services.filterIsInstance<DataCollectionServiceV2>().firstOrNull()
    }

    override val priority: FusAssistantProvider.Priority
        get() = FusAssistantProvider.Priority.OVERRIDE_MEDIUM

    override val isActive: Boolean get() {
        return dataCollectionService.value != null
    }

    override suspend fun getFusAssistant(): FusAssistant? {
        // Returns null when no data collection service is cached, which matches isActive being
        // false.
        return dataCollectionService.value?.let {
            // toHttpUrl throws if the service url is not a valid HTTP or HTTPS url; any existing
            // query string is kept and kind=tb and v=5 are appended after it.
            val url = it.url.toHttpUrl().newBuilder()
                .addQueryParameter("kind", "tb")
                .addQueryParameter("v", "5")
                .build()
                .toString()
            FusAssistant(
                url,
                true,
                { event -> event },
            )
        }
    }
}
