/*
 * Fetches enterprise settings for a list of tools from the configured server and returns them as
 * ToolOptions keyed by app type and build. getToolOptions first checks that an account and machine
 * config exist, then reads a batch flag from custom settings and, in batch mode, adds a
 * product-code-based full version to each tool. requestSettings posts the request and hands the
 * body to getResponse, which tries the v2 response shape and falls back to converting a v1 shape.
 * VM options containing newlines are then dropped. Any exception along the way is logged and turns
 * into a null result.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.enterprise.settings.VmOptionValue
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.getHttpClient
import com.jetbrains.toolbox.network.withSession
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.tinylog.kotlin.Logger

internal class EnterpriseToolOptionsProviderImpl(
  private val downloadManager: DownloadManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val availableToolProvider: AvailableToolProvider,
  private val serviceCache: EnterpriseServiceCache
) : EnterpriseToolOptionsProvider {
  /**
   * The same instance encodes requests and decodes responses. Unknown keys are ignored, so extra
   * server fields do not break decoding. coerceInputValues lets a null or unknown enum value fall
   * back to the property default where one exists. Polymorphic objects name their subtype in a
   * "type" field.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
    coerceInputValues = true
    encodeDefaults = true
    classDiscriminator = "type"
    // Each polymorphic block registers the known subtypes plus a defaultDeserializer, so an
    // unrecognised "type" value decodes to the matching Unknown variant instead of failing the
    // whole response.
    serializersModule = SerializersModule {
      polymorphic(ServiceV2::class) {
        subclass(CwmServiceV2::class, CwmServiceV2.serializer())
        subclass(LicenseVaultServiceV2::class, LicenseVaultServiceV2.serializer())
        subclass(AiServiceV2::class, AiServiceV2.serializer())
        subclass(DataCollectionServiceV2::class, DataCollectionServiceV2.serializer())
        defaultDeserializer { UnknownServiceV2.serializer() }
      }

      polymorphic(PluginMetadata::class) {
        subclass(PluginMetadata.TbePluginMetadata::class, PluginMetadata.TbePluginMetadata.serializer())
        subclass(
          PluginMetadata.RedirectPluginMetadata::class,
          PluginMetadata.RedirectPluginMetadata.serializer()
        )
        subclass(
          PluginMetadata.NotFoundPluginMetadata::class,
          PluginMetadata.NotFoundPluginMetadata.serializer()
        )
        defaultDeserializer { PluginMetadata.UnknownMetadata.serializer() }
      }

      polymorphic(PluginRule::class) {
        subclass(PluginRule.AllPluginsRule::class, PluginRule.AllPluginsRule.serializer())
        subclass(PluginRule.SinglePluginRule::class, PluginRule.SinglePluginRule.serializer())
        subclass(PluginRule.VendorPluginRule::class, PluginRule.VendorPluginRule.serializer())
        subclass(PluginRule.InternalPluginsRule::class, PluginRule.InternalPluginsRule.serializer())
        defaultDeserializer { PluginRule.UnknownPluginRule.serializer() }
      }

      polymorphic(SinglePluginTypeRule::class) {
        subclass(
          SinglePluginTypeRule.BundledPluginTypeRule::class,
          SinglePluginTypeRule.BundledPluginTypeRule.serializer()
        )
        subclass(
          SinglePluginTypeRule.InternalRepositoryRule::class,
          SinglePluginTypeRule.InternalRepositoryRule.serializer()
        )
        subclass(
          SinglePluginTypeRule.MarketplacePluginTypeRule::class,
          SinglePluginTypeRule.MarketplacePluginTypeRule.serializer()
        )
        defaultDeserializer { SinglePluginTypeRule.UnknownPluginTypeRule.serializer() }
      }

      polymorphic(InternalRepositoryVersion::class) {
        subclass(
          InternalRepositoryVersion.AllInternalRepositoryVersion::class,
          InternalRepositoryVersion.AllInternalRepositoryVersion.serializer()
        )
        subclass(
          InternalRepositoryVersion.LatestInternalRepositoryVersion::class,
          InternalRepositoryVersion.LatestInternalRepositoryVersion.serializer()
        )
        subclass(
          InternalRepositoryVersion.SpecificInternalRepositoryVersion::class,
          InternalRepositoryVersion.SpecificInternalRepositoryVersion.serializer()
        )
        defaultDeserializer { InternalRepositoryVersion.UnknownInternalRepositoryVersion.serializer() }
      }

      polymorphic(MarketplaceVersion::class) {
        subclass(
          MarketplaceVersion.AllMarketplaceVersion::class,
          MarketplaceVersion.AllMarketplaceVersion.serializer()
        )
        subclass(
          MarketplaceVersion.LatestMarketplaceVersion::class,
          MarketplaceVersion.LatestMarketplaceVersion.serializer()
        )
        subclass(
          MarketplaceVersion.CustomMarketplaceVersion::class,
          MarketplaceVersion.CustomMarketplaceVersion.serializer()
        )
        defaultDeserializer { MarketplaceVersion.UnknownMarketplaceVersion.serializer() }
      }
    }
  }

  override suspend fun getToolOptions(tools: List<AppTypeAndBuild>): ToolOptions? {
    try {
      // Throws when there is no active account or machine config; the catch below turns that into
      // a null result.
      val machineConfig = assertConfigAndAccount()
      val tbeServerUrl = machineConfig.tbeServerUrl
      val batch = batchSettingsEnabled()
      if (batch) {
        Logger.info("Retrieving TBE options for $tools, using batch")
      } else {
        Logger.info("Retrieving TBE options for $tools")
      }
      val request = if (batch) {
        // Tools with no entry in the available-tool state, or with no intelliJProperties, pass
        // through unchanged. Otherwise, with productCode "IU" and build "241.1", fullVersion
        // becomes "IU-241.1".
        val toolsWithFullVersions = tools.map { tool ->
          val versions = availableToolProvider.state.value.tools[tool.appType]
          versions?.let { availableTool ->
            availableTool.tool.intelliJProperties?.let { intelliJProperties ->
              tool.copy(
                fullVersion = "${intelliJProperties.productCode}-${tool.build}"
              )
            } ?: tool
          } ?: tool
        }
        enterpriseSettingsRequest(toolsWithFullVersions, true)
      } else {
        enterpriseSettingsRequest(tools)
      }
      val response = requestSettings(tbeServerUrl, request)
      val validatedResponseTools = validateVmOptions(response.tools)
      // If the response lists two tools with the same app type and build, associateBy keeps the
      // later one.
      val destination = validatedResponseTools.associateBy { AppTypeAndBuild(it.appType, it.build) }
      return ToolOptions(destination, response.autoInstalledTools, response.services)
    } catch (e: Exception) {
      Logger.warn(e, "Retrieving TBE options for $tools failed. ${e.message}")
      return null
    }
  }

  /**
   * Splits each tool's enterprise VM options by whether the value contains a newline and keeps
   * only those without one. Other fields of the tool are left as they were. The dropped values are
   * logged with each newline written as a literal \n, so the log entry stays on one line.
   */
  private fun validateVmOptions(tools: List<ToolV2>): List<ToolV2> {
    return tools.map { tool ->
      val (escapedVmOptions, dangerousVmOptions) = tool.vmOptions.enterpriseVmOptions.partition { vmOption ->
        vmOption.option.value.contains("\n").not()
      }
      if (dangerousVmOptions.isNotEmpty()) {
        Logger.info(
          "Filtered out unescaped VmOptions: " +
            dangerousVmOptions.map { it.option.value.replace("\n", "\\n") }
        )
      }
      tool.copy(vmOptions = tool.vmOptions.copy(escapedVmOptions))
    }
  }

  /**
   * The account is only checked for presence and its value is discarded; the machine config is
   * what the caller needs, for the server URL.
   */
  private fun assertConfigAndAccount(): TbeMachineConfig {
    enterpriseAccountProvider.activeAccount.value ?: throw IllegalArgumentException("Missing account")
    return enterpriseConfigManager.config.value?.machineConfig
      ?: throw IllegalArgumentException("Missing machine config")
  }

  private suspend fun requestSettings(
    tbeServerUrl: String,
    reqData: EnterpriseSettingsRequest
  ): EnterpriseV2SettingsResponse {
    // Builds a POST to "<server>/api/tools/settings" with the JSON-encoded request as body and the
    // build's User-Agent header.
    val request = Request.Builder()
      .post(
        json.encodeToString(EnterpriseSettingsRequest.serializer(), reqData)
          .toRequestBody("application/json".toMediaType())
      )
      .url("$tbeServerUrl/api/tools/settings")
      .header("User-Agent", Build.userAgent)
      .build()
    // The call runs inside a download manager session, using the HTTP client obtained for the
    // current coroutine context, and is awaited without blocking.
    return downloadManager.withSession {
      val call = getHttpClient(currentCoroutineContext()).newCall(request)
      val response = call.await()
      // On success the response is closed by use. A missing body, or a body that neither response
      // shape can parse, yields a response with an empty tool list instead of an error.
      if (response.isSuccessful) {
        return@withSession response.use { resp ->
          return@use resp.body?.use { body -> getResponse(body) }
            ?: EnterpriseV2SettingsResponse(
              emptyList()
            )
        }
      }
      // A non-success status throws with the status code and the body text, for example "Request
      // to TBE Server failed: 403 <body>". A missing body prints as "null". getToolOptions catches
      // it and returns null.
      throw Exception(
        "Request to TBE Server failed: " +
          response.code + " " + response.body?.use { body ->
          body.charStream().use { reader ->
            reader.readText()
          }
        }
      )
    }
  }

  private fun getResponse(response: ResponseBody): EnterpriseV2SettingsResponse? {
    // The body is read once into a string because the stream cannot be reread, and both parse
    // attempts need it.
    val text = response.charStream().use { it.readText() }
    try {
      // Try parsing as new v2 response
      return json.decodeFromString(EnterpriseV2SettingsResponse.serializer(), text)
    } catch (e1: Exception) {
      // Only a failed v2 parse leads to the v1 attempt. A failure of both returns null.
      Logger.warn("Could not parse to new response, using fallback to v1: $e1")
      // Retry parsing as v1 response
      val oldResponse = try {
        json.decodeFromString(EnterpriseV1SettingsResponse.serializer(), text)
      } catch (e2: Exception) {
        Logger.warn("Could not parse to v1 response: $e2")
        return null
      }
      // Converts each v1 tool to the v2 shape. Every v1 VM option string becomes an ADD_ONCE
      // option. Plugin ids from both the disabled and the not-disabled lists are wrapped in the
      // same way, with false and null. Auto-installed plugins keep their url and version.
      val tools = ArrayList<ToolV2>()
      for (oldTool in oldResponse.tools) {
        val vmOptions = VmOptionsV2(oldTool.vmOptions.vmOptionsToAdd.map { vmOption ->
          EnterpriseVmOption(VmOptionValue(vmOption), ProvisionMode.ADD_ONCE)
        })
        val disabledPluginOptions =
          DisabledPluginOptionsV2(
            oldTool.disabledPlugins.disabledPluginIds.map {
              EnterpriseSetting(it, false, null)
            },
            oldTool.disabledPlugins.notDisabledPluginIds.map {
              EnterpriseSetting(it, false, null)
            })

        val enabledPluginOptions =
          EnabledPluginOptionsV2(
            oldTool.enabledPlugins.autoInstalledPlugins.map {
              PluginInstallDataV2(
                it.url,
                EnterpriseSetting(it.pluginId.id, false, null),
                it.version
              )
            }
          )

        val toolboxSettings = oldTool.toolboxSettings
        val notifications = oldTool.notifications

        tools.add(
          ToolV2(
            oldTool.appType,
            oldTool.build,
            vmOptions,
            disabledPluginOptions,
            enabledPluginOptions,
            toolboxSettings = toolboxSettings,
            notifications = notifications
          )
        )
      }
      // A v1 response carries only tools and services, so every other v2 field takes its
      // constructor default.
      return EnterpriseV2SettingsResponse(tools, services = oldResponse.services)
    }
  }

  /**
   * Batch mode is on only when the custom setting exists, is a JSON primitive and reads as boolean
   * true. Missing settings, a missing key, an object or array, or text that is not a boolean all
   * give false.
   */
  private fun batchSettingsEnabled(): Boolean {
    val provider = enterpriseToolboxSettingsProvider.settings.value
    val customSettings = provider?.customSettings
    val value = customSettings?.get("jetbrains.tbe.provisioner.batch.settings.enabled")
    return ((value as? JsonPrimitive)?.booleanOrNull ?: false) == true
  }
}
