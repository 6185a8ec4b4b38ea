/*
 * Keeps SSH passwords per environment in the keychain as one JSON map from a user-host string to a
 * password. It also publishes a StateFlow per environment that tells whether anything is stored.
 * Every read parses the entry again; storePassword merges into the existing map and writes it
 * back, while forgetPassword clears the whole entry by writing an empty string. Each flow is
 * seeded from the keychain when it is first requested, and after that only store and forget update
 * it.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class SshPasswordStore(private val keychain: Keychain) {

    companion object {
        private const val KEYCHAIN_PREFIX = "GATEWAY_SSH"
    }

    /**
     * Example: provider "p1" and environment "e1" give the key GATEWAY_SSH_PASSWORD_p1_e1.
     */
    private fun getPasswordKey(devEnvironmentId: DevEnvironmentId): String =
        "${KEYCHAIN_PREFIX}_PASSWORD_${devEnvironmentId.providerId}_${devEnvironmentId.environmentId}"

    /**
     * Very crude way of storing multiple passwords under one keychain entry.
     * The structure during write becomes
     * Key: password key of the environment
     * Value: { userHost to password }
     */
    private fun getKeychainValue(devEnvironmentId: DevEnvironmentId): Map<String, String>? =
        keychain.fetchFromKeychainBlocking(getPasswordKey(devEnvironmentId))
            ?.nullIfEmpty
            ?.let { s ->
                try {
                    Json.decodeFromString<Map<String, String>>(s)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that it is not swallowed as a parse error.
                    throw e
                } catch (t: Throwable) {
                    // An unparseable value counts as no stored passwords, so the next store
                    // replaces it with a fresh map.
                    null
                }
            }

    private val stateMap = ConcurrentHashMap<DevEnvironmentId, MutableStateFlow<Boolean>>()

    /**
     * Only one flow is kept per environment, so every caller of getState observes the same value.
     */
    private fun getMutableState(devEnvironmentId: DevEnvironmentId): MutableStateFlow<Boolean> =
        stateMap.getOrPut(devEnvironmentId) { MutableStateFlow(containsPassword(devEnvironmentId)) }

    fun getPassword(devEnvironmentId: DevEnvironmentId, userHost: String): String? =
        getKeychainValue(devEnvironmentId)?.get(userHost)

    fun storePassword(devEnvironmentId: DevEnvironmentId, userHost: String, password: String) {
        val elements = getKeychainValue(devEnvironmentId)
        // A later store for the same userHost overwrites the earlier password, and a missing or
        // unreadable entry starts a new map.
        val newElements = elements?.plus(userHost to password) ?: mapOf(userHost to password)
        keychain.writeToKeychainBlocking(getPasswordKey(devEnvironmentId), Json.encodeToString(newElements))
        getMutableState(devEnvironmentId).value = true
    }

    fun forgetPassword(devEnvironmentId: DevEnvironmentId) {
        keychain.writeToKeychainBlocking(getPasswordKey(devEnvironmentId), "")
        getMutableState(devEnvironmentId).value = false
    }

    fun containsPassword(devEnvironmentId: DevEnvironmentId): Boolean {
        // This is true for any non-empty entry, even one that fails to parse as JSON.
        return keychain.fetchFromKeychainBlocking(getPasswordKey(devEnvironmentId))?.nullIfEmpty != null
    }

    fun getState(devEnvironmentId: DevEnvironmentId): StateFlow<Boolean> = getMutableState(devEnvironmentId).asStateFlow()

}
