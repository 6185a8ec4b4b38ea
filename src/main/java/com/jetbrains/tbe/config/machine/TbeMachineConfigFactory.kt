package com.jetbrains.tbe.config.machine

import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.X509Certificate
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Factories to parse/create TBE Machine config. */
object TbeMachineConfigFactory {
  val intelliJvmOpt: String = "jetbrains.tbe.trust"

  /**
   * Parse TBE Machine configuration from the [configFile] file and return the created
   * TbeMachineConfig data.
   *
   * @throws IllegalArgumentException if the file cannot be read or contains invalid TBE Machine
   *   config data.
   */
  fun fromConfigLocation(configFile: Path): TbeMachineConfig {
    val content =
      try {
        Files.readAllBytes(configFile)
      } catch (t: Exception) {
        // Read failures use the same exception type as parse failures.
        throw IllegalArgumentException(
          "Failed to read TBE Machine configuration from $configFile. ${t.message}",
          t,
        )
      }
    return fromConfigData(content)
  }

  /**
   * JSON parser used for TBE Machine configuration data.
   *
   * This parser is configured to:
   * - Ignore unknown keys during deserialization
   * - Encode default values
   * - Use pretty printing for JSON output
   */
  private val parser: Json by lazy {
    Json {
      ignoreUnknownKeys = true
      // Null and empty fields are written out explicitly rather than omitted.
      encodeDefaults = true
      prettyPrint = true
    }
  }

  /**
   * Parse TBE Machine configuration from the [data] bytes and return the created TbeMachineConfig
   * data.
   *
   * @param data raw data of the TBE Machine config.
   * @throws IllegalArgumentException in case of invalid TBE Machine config data.
   */
  fun fromConfigData(data: ByteArray): TbeMachineConfig {
    try {
      // The local `data` shadows the byte parameter from here on. Unknown keys are ignored, but a
      // missing `tbeServerUrl` or `companyName` fails decoding because neither has a default.
      val data = parser.decodeFromString<TbeMachineConfigData>(data.toString(Charsets.UTF_8))
      val certificates =
        data.httpsTrustStorePem
          .mapIndexed { i, pem -> TbeMachineConfigCertificates.loadCertificate(i, pem) }
          .filterNotNull()
      return TbeMachineConfigImpl(data, certificates)
    } catch (t: Throwable) {
      throw IllegalArgumentException("Failed to parse TBE Machine configuration file. ${t.message}", t)
    }
  }

  fun toConfigData(config: TbeMachineConfig): ByteArray {
    // Works for any TbeMachineConfig implementation, not only TbeMachineConfigImpl.
    val data = config.toData()
    return parser
      .encodeToString(TbeMachineConfigData.serializer(), data)
      .toByteArray(Charsets.UTF_8)
  }

  /**
   * Merges the existing [this] TbeMachineConfig with [incomingConfig] and returns a new merged
   * instance.
   *
   * This function applies selective updates according to the following rules:
   * - [TbeMachineConfig.companyName] in merged config is updated to match a corresponding property
   *   in [incomingConfig]
   * - [TbeMachineConfig.companyLogoUrl] in merged config is updated to match a corresponding
   *   property in [incomingConfig]
   * - All other fields are preserved as-is from the current configuration.
   */
  fun TbeMachineConfig.mergeWith(incomingConfig: TbeMachineConfig): TbeMachineConfig {
    val currentConfig = toData()
    val updatedConfig = currentConfig.copy(
      companyName = incomingConfig.companyName,
      companyLogoUrl = incomingConfig.companyLogoUrl,
    )
    // The certificate objects are reused as they are. `updatedConfig` already holds them
    // re-encoded as PEM, so `data` and `httpsTrustStore` stay in step.
    return TbeMachineConfigImpl(updatedConfig, httpsTrustStore)
  }

  /** Serializable configuration for TBE Machine. */
  @Serializable
  private data class TbeMachineConfigData(
    /** Base URL for the TBE Server to use. */
    val tbeServerUrl: String,
    /** The company name. */
    val companyName: String,
    /** An optional company logo URL. */
    val companyLogoUrl: String? = null,
    /** A list of certificates in the PEM format to use for TBE Server communication. */
    val httpsTrustStorePem: List<String> = emptyList(),
    /** An optional Authorization header override. */
    val overriddenAuthorization: String? = null,
    /** The authorization expiration date. */
    @Serializable(InstantIso8601Serializer::class) val expiresAt: Instant? = null,
    /** An optional browser URL. */
    val browserUrl: String? = null,
    /** An optional map of additional headers to be attached to the TBE requests. */
    val additionalHeaders: Map<String, String> = emptyMap(),
    /** IDE analytics config. */
    val ideAnalytics: IdeAnalyticsConfigData? = null,
    /** An optional organization signature manifest address. */
    val organizationSignatureManifest: String? = null,
  )

  @Serializable
  data class IdeAnalyticsConfigData(
    val enabled: Boolean,
  ){
    constructor(
      enabled: IdeAnalyticsConfig
    ) : this(enabled = enabled.enabled)
  }

  private class TbeMachineConfigImpl(
    private val data: TbeMachineConfigData,
    override val httpsTrustStore: List<X509Certificate>,
  ) : TbeMachineConfig {
    override val tbeServerUrl: String by data::tbeServerUrl
    override val companyName: String by data::companyName
    override val companyLogoUrl: String? by data::companyLogoUrl
    override val overriddenAuthorization: String? by data::overriddenAuthorization
    override val expiresAt: Instant? by data::expiresAt
    override val browserUrl: String? by data::browserUrl
    override val additionalHeaders: Map<String, String> by data::additionalHeaders
    /**
     * Converted once at construction, unlike the delegated properties.
     */
    override val ideAnalytics: IdeAnalyticsConfig? = data.ideAnalytics?.let{ IdeAnalyticsConfig(it) }
    override val organizationSignatureManifest: String? by data::organizationSignatureManifest

    override fun toString(): String {
      // Only the URL and company name are printed. The authorization override and headers never
      // appear.
      return "TbeMachineConfig(tbeServerUrl='${data.tbeServerUrl}', companyName='${data.companyName}')"
    }

    override fun equals(other: Any?): Boolean {
      // Equality compares the stored data, including the PEM strings. It never compares
      // `httpsTrustStore` directly, and any other TbeMachineConfig implementation is never equal.
      return data == (other as? TbeMachineConfigImpl)?.data
    }

    override fun hashCode(): Int {
      return data.hashCode()
    }
  }

  private fun TbeMachineConfig.toData(): TbeMachineConfigData {
    return TbeMachineConfigData(
      tbeServerUrl = tbeServerUrl,
      companyName = companyName,
      companyLogoUrl = companyLogoUrl,
      httpsTrustStorePem = httpsTrustStore.map { TbeMachineConfigCertificates.saveCertificatePem(it) },
      overriddenAuthorization = overriddenAuthorization,
      expiresAt = expiresAt,
      browserUrl = browserUrl,
      additionalHeaders = additionalHeaders,
      ideAnalytics = ideAnalytics?.let { IdeAnalyticsConfigData(it) },
      organizationSignatureManifest = organizationSignatureManifest,
    )
  }
}
