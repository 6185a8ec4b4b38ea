package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.ssh.SshConnectionStringCache
import com.jetbrains.toolbox.i18n.trl

/**
 * Offers the connection strings the user typed before (cached when an environment was added from them);
 * they can be removed again.
 */
class SshCacheAutocompletionProvider(private val cache: SshConnectionStringCache) : SshAutocompletionProvider {
  override val name: LocalizableString = trl("Recent connections")

  override fun getAutocompletions(): Map<String, AutocompletionData> =
    cache.get().mapValues { (_, endpoint) -> AutocompletionData(endpoint) { } }

  override fun canDelete(): Boolean = true

  override fun delete(key: String) = cache.remove(key)
}
