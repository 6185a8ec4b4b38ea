/*
 * Rewrites feed and package download URLs so they go through the enterprise server, but only when
 * both an enterprise machine config and an active enterprise account are present; otherwise the
 * input comes back unchanged. Both overloads read the current config and account, check them with
 * shouldNotBeUpdated, then build the new URL with getEnterpriseDownloadUrl under their own base
 * path.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.net.URLEncoder

class LinkUpdater(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val accountManager: AccountManager,
) {
    fun updateIfNeeded(location: FeedLocation): FeedLocation {
        val originalUrl = location.url.toHttpUrl()
        val config = enterpriseConfigManager.config.value?.machineConfig
        val authState = accountManager.enterprise.activeAccount.value
        if (shouldNotBeUpdated(config, authState)) {
            return location
        }
        // The non-null assertion holds because shouldNotBeUpdated returned false, which requires a
        // non-null config.
        val url = getEnterpriseDownloadUrl(originalUrl, "api/toolbox/feeds", config!!)
        return FeedLocation(url = url)
    }

    fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem {
        val originalUrl = item.`package`.url.toHttpUrl()
        val config = enterpriseConfigManager.config.value?.machineConfig
        val authState = accountManager.enterprise.activeAccount.value
        if (shouldNotBeUpdated(config, authState)) {
            return item
        }
        val url = getEnterpriseDownloadUrl(originalUrl, "api/toolbox/downloads", config!!)
        // Besides the rewritten url, the package switches to the enterprise authenticator; all
        // other fields are copied unchanged.
        return item.copy(
            `package` = item.`package`.copy(
                url = url,
                auth = AuthenticatorDefaults.Enterprise,
            )
        )
    }

    private fun shouldNotBeUpdated(config: TbeMachineConfig?, authState: ToolboxEnterpriseAccount?) =
        authState == null || config == null

    private fun getEnterpriseDownloadUrl(
        url: HttpUrl,
        base: String,
        config: TbeMachineConfig,
    ): String = buildString {
        append(config.tbeServerUrl)
        append("/")
        append(base)
        append("/")
        append(url.host)
        // The segments are already percent-encoded, so they are joined as they are and not encoded
        // again.
        val pathSegments = url.encodedPathSegments.joinToString(
            separator = "/",
        )
        append("/")
        append(pathSegments)
        queryParamsString(url)?.let {
            append(it)
        }

    }

    private fun queryParamsString(url: HttpUrl): String? {
        val names = url.queryParameterNames
        if (names.isEmpty()) {
            return null
        }

        // Each name appears once, so repeated values such as a=1&a=2 are grouped and written as
        // a=1,2.
        val associate = names.associateWith { name -> url.queryParameterValues(name) }

        // A parameter without any non-null value is written as its bare name
        return associate.map { (key, value) ->
            val encodedKey = URLEncoder.encode(key, "UTF-8")
            if (value.mapNotNull { it }.isEmpty()) encodedKey else encodedKey + "=" + value.joinToString(separator = ",") { URLEncoder.encode(it.toString(), "UTF-8") }
        }
            .joinToString(
                separator = "&",
                prefix = "?",
            )
    }
}
