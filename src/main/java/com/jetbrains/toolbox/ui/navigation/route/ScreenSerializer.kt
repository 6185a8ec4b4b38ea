/*
 * Turns a Screen into a path such as /settings?tab=settings and parses such a path back into a
 * Screen. serialize picks a Route for each screen kind and fills an insertion-ordered map of
 * Route.Parameters to optional values. It then drops null entries, URL-encodes the rest and
 * appends them to the decapitalized route name. deserialize reverses this by matching the route
 * name and parameter keys case-insensitively, URL-decoding the values and rebuilding the screen,
 * with defaults for optional parameters. Input it cannot handle is logged and gives null rather
 * than an exception.
 */
package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.extensions.filterNotNullValues
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.feed.WhatsNewLink
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.tools.available.ToolOverviewTabs
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.tinylog.kotlin.Logger

/**
 * This class is responsible for serializing and deserializing screens, e.g into a HTTP path.
 * It's important to make sure that in `deserialize` we can handle any string that was output by `serialize`
 * but it must not throw any exceptions when it receives an invalid string, e.g. a path it does not
 * know how to handle.
 */
class ScreenSerializer {
    /**
     * Returns null for screen kinds that have no route. Otherwise it returns a path starting with
     * a slash, with a query string only when at least one parameter has a non-null value.
     */
    fun serialize(screen: Screen): String? {
        // Values are nullable so branches can assign optional screen fields directly; null entries
        // are removed before encoding and never appear in the output.
        val queryParams = mutableMapOf<Route.Parameters, String?>()

        // Branches that yield a Route leave queryParams filled for the encoding step below; the
        // no-route branch leaves through return null instead.
        val route =  when(screen) {
            is Screen.Main -> Route.Main
            is Screen.Settings  -> {
                // The tab enum name is written decapitalized, so a tab named Settings becomes
                // settings. deserialize matches it back ignoring case.
                queryParams[Route.Parameters.Tab] = screen.initialSelectedTab.getDecapitalizedName()
                // Written only when true, because deserialize reads a missing NavigateBackOnLogin
                // as false. A Settings screen on the Settings tab with this flag set gives path
                // /settings with query entries tab=settings and navigateBackOnLogin=true.
                if (screen.navigateBackOnLogin) {
                    queryParams[Route.Parameters.NavigateBackOnLogin] = true.toString()
                }
                Route.Settings
            }
            Screen.TestWhatsNew -> Route.TestWhatsNew
            is Screen.InstalledToolMeta -> {
                // Writes both ProviderId and EnvironmentId or neither, which is the pair
                // getDevEnvironmentId needs to rebuild the id.
                queryParams.addDevEnvironmentId(screen.devEnvironmentId)
                queryParams[Route.Parameters.ChannelId] = screen.data.channelId.stringValue
                queryParams[Route.Parameters.ToolId] = screen.data.toolId.stringValue
                queryParams[Route.Parameters.BuildId] = screen.data.buildNumber.stringValue
                queryParams[Route.Parameters.ToolName] = screen.data.toolName
                queryParams[Route.Parameters.VersionName] = screen.data.toolVersion
                Route.InstalledTool
            }
            is Screen.NewAvailableTool -> {
                queryParams.addDevEnvironmentId(screen.devEnvironmentId)
                queryParams[Route.Parameters.ToolId] = screen.toolId.stringValue
                queryParams[Route.Parameters.ToolName] = screen.toolName
                queryParams[Route.Parameters.Tab] = screen.initialSelectedTab.getDecapitalizedName()
                Route.NewAvailableTool
            }
            is Screen.NewToolVersions -> {
                queryParams.addDevEnvironmentId(screen.devEnvironmentId)
                queryParams[Route.Parameters.ToolId] = screen.toolId.stringValue
                queryParams[Route.Parameters.ToolName] = screen.toolName
                Route.NewToolVersions
            }
            Screen.ThirdParty -> Route.ThirdParty
            Screen.KitchenSink -> Route.KitchenSink
            Screen.Recents -> Route.Recents
            Screen.EndUserAgreement -> Route.EndUserAgreement
            is Screen.LicenseAgreement -> {
                queryParams[Route.Parameters.ToolName] = screen.toolName
                // The full license HTML travels in the query string; URLEncoder escapes characters
                // such as &, = and ?, so the content cannot break the key=value splitting in
                // deserialize.
                queryParams[Route.Parameters.LicenseAgreementContent] = screen.licenseAgreement.fullHtml
                if (screen.licenseAgreement.required) {
                    queryParams[Route.Parameters.LicenseAgreementRequired] = true.toString()
                }
                Route.LicenseAgreement
            }
            is Screen.ProposeEnterpriseConfig -> {
                queryParams[Route.Parameters.ConfigUrl] = screen.configUrl
                if (screen.cwmConnectionAfterJoin) {
                    queryParams[Route.Parameters.JoinAfter] = true.toString()
                }
                Route.ProposeEnterpriseConfig
            }
            is Screen.WhatsNewInAvailableTool -> {
                queryParams.addDevEnvironmentId(screen.devEnvironmentId)
                queryParams[Route.Parameters.ToolId] = screen.distributionId.toolId.stringValue
                queryParams[Route.Parameters.VersionName] = screen.distributionId.versionName
                queryParams[Route.Parameters.BuildId] = screen.distributionId.buildNumber.stringValue
                queryParams[Route.Parameters.ToolName] = screen.toolName
                Route.WhatsNewInAvailableTool
            }
            is Screen.WhatsNewInInstalledTool -> {
                queryParams.addDevEnvironmentId(screen.devEnvironmentId)
                queryParams[Route.Parameters.ToolName] = screen.toolName
                queryParams[Route.Parameters.VersionName] = screen.toolVersion
                queryParams[Route.Parameters.BuildId] = screen.toolBuildNumber.stringValue
                queryParams[Route.Parameters.ChannelId] = screen.channelId.stringValue
                // Written for both values, unlike the other flags; deserialize still reads an
                // absent DisplayForUpdate as false.
                queryParams[Route.Parameters.DisplayForUpdate] = screen.displayForUpdate.toString()
                Route.WhatsNewInInstalledTool
            }
            Screen.WhatsNewInApp -> Route.WhatsNewInApp
            is Screen.WhatsNewInCurrentApp -> {
                queryParams[Route.Parameters.NameAndVersion] = screen.nameAndVersion
                // Content and link are written only when present. deserialize rebuilds WhatsNew
                // when either the content or a link URL comes back, and leaves it null when both
                // are missing.
                if (screen.whatsNew != null) {
                    queryParams[Route.Parameters.WhatsNewContent] = screen.whatsNew.fullHtml
                    if (screen.whatsNew.link != null) {
                        queryParams[Route.Parameters.WhatsNewLinkUrl] = screen.whatsNew.link.url
                        queryParams[Route.Parameters.WhatsNewLinkText] = screen.whatsNew.link.text
                    }
                }
                Route.WhatsNewInCurrentApp
            }
            is Screen.LeftoverIDEDirectories -> {
                queryParams.addDevEnvironmentId(screen.devEnvironmentId)
                Route.LeftoverIDEDirectories
            }
            Screen.FrontendToolsCleanup -> Route.FrontendToolsCleanup
            is Screen.ServiceOverview -> {
                queryParams[Route.Parameters.ServiceId] = screen.serviceId
                Route.ServiceOverview
            }
            is Screen.ModalAction -> {
                queryParams[Route.Parameters.Message] = screen.message
                Route.ModalAction
            }
            Screen.Onboarding -> Route.Onboarding
            Screen.GatewayPlugins -> Route.Plugins
            is Screen.GatewayAboutPlugin -> {
                queryParams[Route.Parameters.PluginId] = screen.pluginId.stringValue
                Route.AvailablePlugin
            }
            is Screen.Welcome -> {
                queryParams[Route.Parameters.ChannelId] = screen.channelId.stringValue
                Route.Welcome
            }
            is Screen.GatewayProvider -> {
                queryParams[Route.Parameters.ProviderId] = screen.providerId.stringValue
                // The inverse of the other flags: only false is written, because deserialize
                // defaults InitialExpanded to true.
                if (!screen.initialExpanded) {
                    queryParams[Route.Parameters.InitialExpanded] = false.toString()
                }
                Route.RemoteDevProvider
            }
            is Screen.GatewayEnvironment -> {
                queryParams.addDevEnvironmentId(screen.devEnvironmentId)
                queryParams[Route.Parameters.Tab] = screen.initialSelectedTab.getDecapitalizedName()
                Route.RemoteDevEnvironment
            }
            is Screen.Subscription -> {
                queryParams[Route.Parameters.SubscriptionId] = screen.subscriptionId.stringValue
                Route.Subscription
            }
            is Screen.RhizomeBacked -> {
                queryParams[Route.Parameters.RhizomeId] = screen.id
                Route.Rhizome
            }

            // These screens have no route
            is Screen.PatronusBuild,
            is Screen.GatewayErrorMoreInfo,
            is Screen.GatewayUiPage,
            is Screen.UnhandledError,
            is Screen.ProposeInstall -> {
                // Returning here skips the query building below, so these screens cannot be turned
                // into a path or restored from one.
                return null
            }

            // We should always update this `when` when adding a new screen
        }

        // Each key is the decapitalized parameter name and each value is form-encoded in UTF-8, so
        // a space becomes + and & becomes %26; URLDecoder in deserialize undoes both.
        val queryString = queryParams.filterNotNullValues().map { (key, value) ->
            "${key.getDecapitalizedName()}=${URLEncoder.encode(value, StandardCharsets.UTF_8)}"
        }.joinToString(separator = "&")
        // Route names are decapitalized, so InstalledTool becomes /installedTool.
        val path = "/${route.getDecapitalizedName()}"
        // Screens without parameters, such as Main, produce just the path with no trailing
        // question mark.
        return if (queryString.isNotEmpty()) "${path}?${queryString}" else path
    }

    private fun <T : Enum<T>> T.getDecapitalizedName(): String =
        name.replaceFirstChar { it.lowercase(Locale.ROOT) }

    /**
     * Does nothing for a null id, so screens opened without a remote environment carry neither
     * provider nor environment parameters.
     */
    private fun MutableMap<Route.Parameters, String?>.addDevEnvironmentId(devEnvironmentId: DevEnvironmentId?) {
        if (devEnvironmentId != null) {
            put(Route.Parameters.ProviderId, devEnvironmentId.providerId.stringValue)
            put(Route.Parameters.EnvironmentId, devEnvironmentId.environmentId)
        }
    }

    /**
     * Returns null unless both halves are present. A lone ProviderId, as written for
     * GatewayProvider, does not form an id.
     */
    private fun getDevEnvironmentId(params: Map<Route.Parameters, String>): DevEnvironmentId? {
        val providerId  = params[Route.Parameters.ProviderId] ?: return null
        val envId = params[Route.Parameters.EnvironmentId] ?: return null
        return DevEnvironmentId(DevEnvironmentProviderId(providerId), envId)
    }

    /**
     * Returns null, after logging a warning, for an unknown route, an undecodable query value or a
     * missing mandatory parameter.
     */
    fun deserialize(value: String): Screen? {
        // limit = 2 splits only at the first question mark. serialize encodes any ? inside values
        // as %3F, so the query part keeps them intact.
        val pathAndQuery = value.split("?", limit = 2)
        val path = pathAndQuery.first()
        val query = pathAndQuery.getOrNull(1)

        // trimStart removes every leading slash, so /settings and //settings both give settings.
        // Anything after the name, such as in /settings/extra, is kept and fails the match below.
        val routeName = path.trimStart('/')
        // Matching ignores case, so the decapitalized names from serialize find their enum
        // constants; installedTool finds Route.InstalledTool.
        val route = Route.values().firstOrNull { it.name.equals(routeName, ignoreCase = true) }
        if (route == null) {
            Logger.warn("Failed to deserialize path: '${value}'. Unknown route '${path}'")
            return null
        }

        // Entries with an unknown key or no = are dropped, and when a key repeats, toMap keeps the
        // last one. A trailing ? with nothing after it yields one empty entry, which is dropped
        // too.
        val params = if (query != null) {
            query.split("&").mapNotNull { queryEntry ->
                val data = queryEntry.split("=", limit = 2)
                val key = Route.Parameters.values().find { it.name.equals(data[0], ignoreCase = true) }
                    ?: return@mapNotNull null
                // Entries without a value are skipped
                val rawValue = data.getOrNull(1) ?: return@mapNotNull null
                // URLDecoder throws IllegalArgumentException for malformed escapes, such as a %
                // not followed by two hex digits.
                val value = try {
                    URLDecoder.decode(rawValue, StandardCharsets.UTF_8)
                } catch (e: IllegalArgumentException) {
                    Logger.warn("Failed to deserialize query value '${rawValue}': ${e.message}")
                    // mapNotNull is inline, so this return leaves deserialize itself: one bad
                    // value rejects the whole path, not just that entry.
                    return null
                }

                return@mapNotNull key to value
            }.toMap()
        } else {
            emptyMap()
        }

        // This way we'll catch any missing mandatory query parameters
        return try {
            // Each route maps back to the Screen kind that serialize emits it for, even where
            // names differ. Plugins pairs with GatewayPlugins, AvailablePlugin with
            // GatewayAboutPlugin, and RemoteDevProvider and RemoteDevEnvironment with
            // GatewayProvider and GatewayEnvironment.
            when (route) {
                Route.Main -> Screen.Main
                Route.Settings -> {
                    // An absent tab and a tab name that matches no SettingsTabs constant both fall
                    // back to SettingsTabs.Settings.
                    val tab = params[Route.Parameters.Tab]?.let{ deserializedTab ->
                        SettingsTabs.values().find { innerTab ->
                            innerTab.name.equals(deserializedTab, ignoreCase = true)
                        }
                    } ?: SettingsTabs.Settings

                    // toBoolean gives true only for the text true in any letter case; anything
                    // else, such as yes or 1, reads as false.
                    val navigateBackOnLogin = params[Route.Parameters.NavigateBackOnLogin]?.toBoolean() ?: false
                    Screen.Settings(tab, null, navigateBackOnLogin)
                }
                // The tool fields are mandatory here, but the environment id is optional and stays
                // null when either half is missing.
                Route.InstalledTool -> Screen.InstalledToolMeta(
                    getDevEnvironmentId(params),
                    InstalledToolData(
                        ChannelId(params.getValue(Route.Parameters.ChannelId)),
                        ApplicationType(params.getValue(Route.Parameters.ToolId)),
                        BuildNumber(params.getValue(Route.Parameters.BuildId)),
                        params.getValue(Route.Parameters.ToolName),
                        params.getValue(Route.Parameters.VersionName)
                    )
                )
                Route.NewAvailableTool -> {
                    val devEnvironmentId = getDevEnvironmentId(params)
                    val toolId = ApplicationType(params.getValue(Route.Parameters.ToolId))
                    val toolName = params.getValue(Route.Parameters.ToolName)
                    // Same fallback rule as Settings: a missing or unmatched tab becomes
                    // ToolOverviewTabs.Overview.
                    val overviewTab = params[Route.Parameters.Tab]?.let { deserializedTab ->
                        ToolOverviewTabs.values().find { tab ->
                            tab.name.equals(deserializedTab, ignoreCase = true)
                        }
                    } ?: ToolOverviewTabs.Overview

                    Screen.NewAvailableTool(devEnvironmentId, toolId, toolName, overviewTab)
                }
                Route.NewToolVersions -> {
                    val devEnvironmentId = getDevEnvironmentId(params)
                    val toolName = params.getValue(Route.Parameters.ToolName)
                    val toolId = ApplicationType(params.getValue(Route.Parameters.ToolId))

                    Screen.NewToolVersions(devEnvironmentId, toolId, toolName)
                }
                Route.ThirdParty -> Screen.ThirdParty
                Route.KitchenSink -> Screen.KitchenSink
                Route.Recents -> Screen.Recents
                Route.EndUserAgreement -> Screen.EndUserAgreement
                // The HTML content is mandatory; the required flag defaults to false, and the tool
                // name is optional with an empty fallback.
                Route.LicenseAgreement -> Screen.LicenseAgreement(
                    LicenseAgreement(
                        params.getValue(Route.Parameters.LicenseAgreementContent),
                        params[Route.Parameters.LicenseAgreementRequired]?.toBoolean() ?: false
                    ),
                    params[Route.Parameters.ToolName] ?: ""
                )
                Route.ProposeEnterpriseConfig -> Screen.ProposeEnterpriseConfig(
                    params.getValue(Route.Parameters.ConfigUrl),
                    params[Route.Parameters.JoinAfter]?.toBoolean() ?: false,
                )
                Route.WhatsNewInAvailableTool -> {
                    val devEnvironmentId = getDevEnvironmentId(params)
                    val distributionId = DistributionId(
                        ApplicationType(params.getValue(Route.Parameters.ToolId)),
                        params.getValue(Route.Parameters.VersionName),
                        BuildNumber(params.getValue(Route.Parameters.BuildId))
                    )
                    val toolName = params.getValue(Route.Parameters.ToolName)
                    Screen.WhatsNewInAvailableTool(distributionId, toolName, devEnvironmentId)
                }
                Route.WhatsNewInInstalledTool -> {
                    val devEnvironmentId = getDevEnvironmentId(params)
                    val toolName = params.getValue(Route.Parameters.ToolName)
                    val toolVersion = params.getValue(Route.Parameters.VersionName)
                    val toolBuildNumber = BuildNumber(params.getValue(Route.Parameters.BuildId))
                    val channelId = ChannelId(params.getValue(Route.Parameters.ChannelId))
                    val displayForUpdate = params[Route.Parameters.DisplayForUpdate]?.toBoolean() ?: false

                    Screen.WhatsNewInInstalledTool(toolName, toolVersion, toolBuildNumber, channelId, displayForUpdate, devEnvironmentId)
                }
                Route.WhatsNewInApp -> Screen.WhatsNewInApp
                // A link is built only when a URL is present, and then its text is mandatory.
                // Given only WhatsNewContent, the result holds the content with a null link.
                Route.WhatsNewInCurrentApp -> {
                    val content = params[Route.Parameters.WhatsNewContent]
                    val url = params[Route.Parameters.WhatsNewLinkUrl]
                    val link = if (url != null) {
                        WhatsNewLink(url, params.getValue(Route.Parameters.WhatsNewLinkText))
                    } else {
                        null
                    }
                    val whatsNew = if (content == null && link == null) {
                        null
                    } else {
                        WhatsNew(content, link)
                    }
                    Screen.WhatsNewInCurrentApp(params.getValue(Route.Parameters.NameAndVersion), whatsNew)
                }
                Route.LeftoverIDEDirectories -> {
                    val devEnvironmentId = getDevEnvironmentId(params)
                    Screen.LeftoverIDEDirectories(devEnvironmentId)
                }
                Route.FrontendToolsCleanup -> Screen.FrontendToolsCleanup
                Route.ServiceOverview -> {
                    Screen.ServiceOverview(params.getValue(Route.Parameters.ServiceId))
                }
                Route.ModalAction -> {
                    Screen.ModalAction(params.getValue(Route.Parameters.Message))
                }
                Route.Onboarding -> Screen.Onboarding
                Route.Plugins -> Screen.GatewayPlugins
                Route.AvailablePlugin -> {
                    Screen.GatewayAboutPlugin(PluginId(params.getValue(Route.Parameters.PluginId)))
                }
                Route.Welcome -> Screen.Welcome(ChannelId(params.getValue(Route.Parameters.ChannelId)))
                // ProviderId alone identifies the provider here; InitialExpanded defaults to true
                // to mirror serialize writing only false.
                Route.RemoteDevProvider -> Screen.GatewayProvider(
                    DevEnvironmentProviderId(params.getValue(Route.Parameters.ProviderId)),
                    params[Route.Parameters.InitialExpanded]?.toBoolean() ?: true
                )
                Route.RemoteDevEnvironment -> {
                    // getDevEnvironmentId reports a missing half as null instead of throwing. This
                    // throw makes the mandatory environment id fail through the same catch as
                    // getValue.
                    val id = getDevEnvironmentId(params) ?: throw NoSuchElementException("Missing mandatory query parameter '${Route.Parameters.ProviderId}' or '${Route.Parameters.EnvironmentId}'")

                    // A missing or unmatched tab falls back to GatewayEnvironmentTab.Tools.
                    val tab = params[Route.Parameters.Tab]?.let { deserializedTab ->
                        GatewayEnvironmentTab.values().find { tab ->
                            tab.name.equals(deserializedTab, ignoreCase = true)
                        }
                    } ?: GatewayEnvironmentTab.Tools

                    Screen.GatewayEnvironment(id, tab)
                }
                Route.TestWhatsNew -> Screen.TestWhatsNew
                Route.Subscription -> Screen.Subscription(SubscriptionId(params.getValue(Route.Parameters.SubscriptionId)))
                // The explicit throw routes a missing RhizomeId through the catch below, like a
                // failed getValue.
                Route.Rhizome -> Screen.RhizomeBacked(params[Route.Parameters.RhizomeId] ?: throw NoSuchElementException("Missing mandatory query parameter '${Route.Parameters.RhizomeId}'"))

                // We should always update this `when` when adding a new route
            }
        } catch (e: NoSuchElementException) {
            // Only NoSuchElementException is caught here. Its message, from getValue or from the
            // explicit throws above, names the missing parameter, and the full input is logged
            // with it.
            Logger.warn("Failed to deserialize route: '${value}': ${e.message}")
            null
        }

    }
}
