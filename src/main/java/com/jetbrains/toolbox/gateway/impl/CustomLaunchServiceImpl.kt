/*
 * Keeps launch providers in a concurrent map keyed by id, so plugins can register, look up and
 * remove them concurrently.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.CustomLaunchService
import java.util.concurrent.ConcurrentHashMap

/**
 * Launch providers that plugins register by id.
 */
class CustomLaunchServiceImpl : CustomLaunchService {
    private val providers = ConcurrentHashMap<String, CustomLaunchService.Provider>()

    override fun getProvider(id: String): CustomLaunchService.Provider? = providers[id]

    override fun addProvider(id: String, provider: CustomLaunchService.Provider) {
        // A later provider under the same id replaces the earlier one.
        providers[id] = provider
    }

    override fun removeProvider(id: String) {
        providers.remove(id)
    }
}
