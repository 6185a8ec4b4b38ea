package com.jetbrains.toolbox.api.core

import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager

/** Gives a plugin the services of the application, looked up by their interface. */
interface ServiceLocator {
    fun <T : Any> getService(serviceClass: Class<T>): T

    fun <A : Account, LoginConfiguration : Any> getAuthManager(
        accountClass: Class<A>,
        displayName: String,
        pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>,
    ): PluginAuthManager<A, LoginConfiguration>
}

enum class OS { Windows, Linux, MacOS }

enum class Arch { X64, ARM64 }

/** A plugin's persistent string settings; reads as a map, writes through [put]. */
interface PluginSettingsStore : Map<String, String> {
    fun put(key: String, value: String): String?
    fun putAll(from: Map<out String, String>)
    fun remove(key: String): String?

    operator fun set(key: String, value: String) {
        put(key, value)
    }
}

/** A plugin's secrets, kept in the application's keychain. */
interface PluginSecretStore {
    operator fun get(key: String): String?
    operator fun set(key: String, value: String)
    fun clear(key: String)
}

interface PluginSecretStoreSuspending {
    suspend fun get(key: String): String?
    suspend fun set(key: String, value: String)
    suspend fun clear(key: String)
}
