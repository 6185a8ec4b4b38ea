/*
 * Holds the OAuth URLs for JetBrains Account sign-in in a state flow. The flow starts from
 * built-in fallback values and is replaced by values parsed from a downloaded XML config. A
 * coroutine started on construction runs fetchOAuthUrls, which picks the address with
 * getJBAConfigUrl and passes a successful download to getOAuthUrlFromConfig. The client ID and
 * base URL are worked out from the build flag and current settings on each read, so they follow
 * settings changes without a refetch.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.extensions.NodeListExtensions.toIterable
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.settings.SettingsManager

import java.io.ByteArrayInputStream

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.text.Charsets
import kotlin.time.Duration.Companion.hours

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * Handles retrieving JetBrains account configuration, like OAuth endpoints and the OAuth client ID.
 */
class JetBrainsAccountConfig(
  private val settingsManager: SettingsManager,
  private val downloadManager: BasicDownloadManager,
  coroutineScope: CoroutineScope,
) {

  /**
   * These URLs are used until a config has been parsed. The parser never replaces the manual
   * redirect URL, so the one set here carries through every later copy.
   */
  private val fallbackUrls = JBAAuthUrls(
    authUrl = JBAConstants.JBA_BASE_URL + "/oauth/login",
    tokenUrl = JBAConstants.JBA_OAUTH_FALLBACK_URL + "/oauth2/token",
    // Manual redirect (callback) URL
    JBAConstants.JBA_BASE_URL + "/oauth2/ide/callback",
    signupUrl = JBAConstants.JBA_BASE_URL + "/signup",
  )

  private val _urls = MutableStateFlow(fallbackUrls)

  val urls: StateFlow<JBAAuthUrls> = _urls.asStateFlow()

  init {
    coroutineScope.launch {
      try {
        // If _urls changed between reading oldValue and finishing the fetch, compareAndSet fails
        // and the loop fetches again against the newer value.
        while (true) {
          val oldValue = _urls.value
          val newValue = fetchOAuthUrls(oldValue)
          if (_urls.compareAndSet(oldValue, newValue)) {
            break
          }
        }
      } catch (ex: Exception) {
        // A download or parse failure ends the loop and leaves _urls unchanged.
        Logger.error(ex, "Failed to fetch JBA OAuth URLs")
      } finally {
        delay(8.hours)
      }
    }
  }

  internal suspend fun fetchOAuthUrls(previousUrls: JBAAuthUrls): JBAAuthUrls {
    val jbaConfigUrl = getJBAConfigUrl()
    Logger.debug("Downloading JBA config from $jbaConfigUrl")

    val downloadSession = downloadManager.createSession()
    val (downloadResult, data) = downloadSession.getAsync(jbaConfigUrl, maxsize = 10240)

    // NotModified keeps previousUrls. Any other outcome throws IllegalStateException through
    // error, which the init coroutine logs.
    return when (downloadResult) {
      is DownloadResult.Downloaded -> getOAuthUrlFromConfig(data, previousUrls)
      is DownloadResult.NotModified -> previousUrls
      else -> {
        error("Failed to download JBA config from $jbaConfigUrl. $downloadResult")
      }
    }
  }

  /**
   * The settings URL is used only when the build allows spoofing and the value is non-empty;
   * otherwise the built-in config URL is returned.
   */
  internal fun getJBAConfigUrl(): String {
    if (Build.allowSpoofingJBAConfig) {
      val currentSettings = settingsManager.settings.value
      val internalConfigUrl = currentSettings.internal.jetbrains_account?.configUrl
      if (!internalConfigUrl.isNullOrEmpty()) {
        Logger.warn("Using internal JBA config URL: $internalConfigUrl")
        return internalConfigUrl
      }
    }

    return JBAConstants.JBA_CONFIG_URL
  }

  /**
   * This follows the same override rule as getJBAConfigUrl, applied to oauth2ClientId, and is read
   * fresh on every access.
   */
  val oAuthClientId: String
    get() {
      if (Build.allowSpoofingJBAConfig) {
        val currentSettings = settingsManager.settings.value
        val internalClientId = currentSettings.internal.jetbrains_account?.oauth2ClientId
        if (!internalClientId.isNullOrEmpty()) {
          return internalClientId
        }
      }
      return JBAConstants.JBA_OAUTH_CLIENT_ID
    }

  val jbaBaseUrl: String
    get() {
      if (Build.allowSpoofingJBAConfig) {
        val users = settingsManager.settings.value
        val url = users.internal.jetbrains_account?.baseUrl
        if (!url.isNullOrEmpty()) {
          return url
        }
      }
      return JBAConstants.JBA_BASE_URL
    }

  /**
   * This is built from jbaBaseUrl, so a base URL override also moves this endpoint.
   */
  val jbaAssetsUrl: String
    get() = "$jbaBaseUrl/services/account/assetsByIdToken"

  companion object {
    /**
     * Returns previousUrls with each found value replacing its entry, while each missing value
     * keeps the old one and logs a warning. Auth and token URLs come from the first authEndpoint
     * and tokenEndpoint elements. Signup comes from the first url element with type signup, and
     * only if that element has enabled true. A disabled first match gives no signup value, even if
     * a later match is enabled. Any parse error is logged and rethrown as IllegalStateException.
     */
    internal fun getOAuthUrlFromConfig(data: ByteArray, previousUrls: JBAAuthUrls): JBAAuthUrls {
      try {
        val dbFactory = DocumentBuilderFactory.newInstance()
        // The config is downloaded, so external entities and DTDs are not resolved
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val dBuilder = dbFactory.newDocumentBuilder()

        val doc = ByteArrayInputStream(data).use { dBuilder.parse(it) }

        val authEndpoint = doc.getElementsByTagName("authEndpoint")?.item(0)?.textContent
        val tokenEndpoint = doc.getElementsByTagName("tokenEndpoint")?.item(0)?.textContent

        val signupEndpoint = doc.getElementsByTagName("url").toIterable()
          .firstOrNull {
            it.hasAttributes() && it.attributes.getNamedItem("type")?.textContent == "signup"
          }?.takeIf {
            it.attributes.getNamedItem("enabled")?.textContent == "true"
          }?.attributes?.getNamedItem("value")?.textContent

        if (authEndpoint == null || tokenEndpoint == null || signupEndpoint == null) {
          Logger.warn("One or more expected URLs are missing from the JBA config. Config: ${data.toString(Charsets.UTF_8)}")
        }

        return previousUrls.copy(
          authUrl = authEndpoint ?: previousUrls.authUrl,
          tokenUrl = tokenEndpoint ?: previousUrls.tokenUrl,
          signupUrl = signupEndpoint ?: previousUrls.signupUrl,
        )
      } catch (e: Exception) {
        val errorMessage = "Failed to parse JetBrains account config. Contents: ${data.toString(Charsets.UTF_8)}"
        Logger.error(e, errorMessage)
        throw IllegalStateException(errorMessage, e)
      }
    }
  }
}
