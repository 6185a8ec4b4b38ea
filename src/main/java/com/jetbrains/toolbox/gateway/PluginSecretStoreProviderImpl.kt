/*
 * Stores plugin secrets in the shared Keychain, through a blocking store and a suspending store
 * that the provider creates for a given PluginId. Both stores build the same effective key, so
 * they read and write the same entries. Clearing writes an empty string instead of deleting, and
 * reads pass the stored value through nullIfEmpty. An empty key, or an empty value on set, fails
 * with IllegalArgumentException from require.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSecretStoreSuspending
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.security.sha256base64
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class PluginSecretStoreProviderImpl(private val keychain: Keychain) : PluginSecretStoreProvider {
  class PluginSecretStoreImpl(private val keychain: Keychain, private val pluginId: PluginId) : PluginSecretStore {

    /**
     * Computed once per store and depends only on the plugin id, so every store for the same
     * plugin uses the same salt.
     */
    private val salt = pluginId.value.sha256base64()

    /**
     * For plugin id "p" and key "token" this gives "p-token-" followed by the salt of "p"; the
     * caller's key itself is not hashed.
     */
    private fun effectiveKey(key: String) = "${pluginId.value}-$key-$salt"

    override fun get(key: String): String? {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.get' can't be empty" }
      return keychain.fetchFromKeychainBlocking(effectiveKey(key))?.nullIfEmpty
    }

    override fun set(key: String, value: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.set' can't be empty" }
      require(value.isNotEmpty()) { "'value' in 'PluginSecretStore.set' can't be empty" }
      keychain.writeToKeychainBlocking(effectiveKey(key), value)
    }

    override fun clear(key: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.clear' can't be empty" }
      keychain.writeToKeychainBlocking(effectiveKey(key), "")
    }
  }

  class PluginSecretStoreSuspendingImpl(private val keychain: Keychain, private val pluginId: PluginId) : PluginSecretStoreSuspending {
    private val salt = pluginId.value.sha256base64()

    private fun effectiveKey(key: String) = "${pluginId.value}-$key-$salt"

    override suspend fun get(key: String): String? {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.get' can't be empty" }
      val res = keychain.fetchFromKeychain(effectiveKey(key))
      // Any lookup result other than Found gives null, the same as a missing entry.
      return if (res is LookupResult.Found) {
        res.value.nullIfEmpty
      }
      else {
        null
      }
    }

    override suspend fun set(key: String, value: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.set' can't be empty" }
      require(value.isNotEmpty()) { "'value' in 'PluginSecretStore.set' can't be empty" }
      keychain.writeToKeychain(effectiveKey(key), value)
    }

    override suspend fun clear(key: String) {
      require(key.isNotEmpty()) { "'key' in 'PluginSecretStore.clear' can't be empty" }
      keychain.writeToKeychain(effectiveKey(key), "")
    }
  }

  @Deprecated("")
  override fun forPlugin(id: PluginId): PluginSecretStore {
    return PluginSecretStoreImpl(keychain, id)
  }

  override fun forPluginSuspending(id: PluginId): PluginSecretStoreSuspending {
    return PluginSecretStoreSuspendingImpl(keychain, id)
  }
}
