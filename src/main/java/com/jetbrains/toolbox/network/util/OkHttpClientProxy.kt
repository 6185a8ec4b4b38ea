/*
 * Sets up an OkHttp builder's proxy from settings. Disabled leaves the builder untouched. System
 * searches per-OS sources for a selector, and Automatic builds a PAC selector from the
 * configuration URL. Every other type gets a fixed proxy from host and port. The authenticator is
 * attached only after a proxy or selector is set. Any failure is logged, and the builder keeps
 * whatever was set before it.
 */
package com.jetbrains.toolbox.network.util

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.network.ProxyAuthenticator
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType

import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.OkHttpClient

import org.tinylog.kotlin.Logger

internal fun OkHttpClient.Builder.setupProxy(proxySettings: ProxySettings, proxyAuthenticator: ProxyAuthenticator): OkHttpClient.Builder = apply {
  if (proxySettings.type == ProxyType.Disabled) {
    return this
  }
  try {
    if (proxySettings.type == ProxyType.System || proxySettings.type == ProxyType.Automatic) {
      val proxySelector = when {
        proxySettings.type == ProxyType.System -> {
          // Strategies are added in this order, so sources listed first are consulted first.
          ProxySearch().apply {
            when (OS.type) {
              OS.Type.Linux -> {
                addStrategy(ProxySearch.Strategy.GNOME)
                addStrategy(ProxySearch.Strategy.KDE)
                addStrategy(ProxySearch.Strategy.ENV_VAR)
                addStrategy(ProxySearch.Strategy.FIREFOX)
              }
              OS.Type.Windows -> {
                addStrategy(ProxySearch.Strategy.WIN)
                addStrategy(ProxySearch.Strategy.FIREFOX)
                addStrategy(ProxySearch.Strategy.JAVA)
              }
              OS.Type.Mac -> {
                addStrategy(ProxySearch.Strategy.OS_DEFAULT)
              }
            }
          }.proxySelector
        }
        else -> ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
      } ?: return this
      proxySelector(proxySelector)
    }
    else {
      val proxy = Proxy(proxySettings.type.toJavaType(), InetSocketAddress(proxySettings.host, proxySettings.port))
      proxy(proxy)
    }
    proxyAuthenticator(proxyAuthenticator)
  }
  catch (t: Throwable) {
    Logger.error(t, "Failed to evaluate proxy")
  }
}

/**
 * Only Disabled, HTTP and SOCKS map; any other type throws, which setupProxy's catch logs.
 */
private fun ProxyType.toJavaType(): Proxy.Type =
  when (this) {
    ProxyType.Disabled -> Proxy.Type.DIRECT
    ProxyType.HTTP -> Proxy.Type.HTTP
    ProxyType.SOCKS -> Proxy.Type.SOCKS
    else -> error("Unsupported")
  }
