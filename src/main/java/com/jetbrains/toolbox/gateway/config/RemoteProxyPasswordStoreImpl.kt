/*
 * Stores one remote proxy password per development environment, with reads and writes of
 * proxyPassword going through a keychain-backed property delegate.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.prop

import config.RemoteProxyPasswordStore

internal class RemoteProxyPasswordStoreImpl(
    keychain: Keychain,
    devEnvironmentId: DevEnvironmentId
) : RemoteProxyPasswordStore {
    /**
     * The key joins the prefix, provider id and environment id with underscores, e.g. provider
     * "p1" and environment "e7" give REMOTE_PROXY_PASSWORD_p1_e7.
     */
    override var proxyPassword by keychain.prop("${KEYCHAIN_PREFIX}_${devEnvironmentId.providerId}_${devEnvironmentId.environmentId}")

    companion object {
        private const val KEYCHAIN_PREFIX = "REMOTE_PROXY_PASSWORD"
    }
}
