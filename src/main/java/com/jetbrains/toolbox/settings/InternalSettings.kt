package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Internal configuration parameters.
 */

@Serializable
data class InternalSettings(
    val enabled: Boolean = false,
    private val debug_extension_id: Map<String, String> = mapOf(),
    val jetbrains_account: InternalJetBrainsAccountSettings? = null,
    @SerialName("graphics_api") val graphicsApi: GraphicsApi = GraphicsApi.Default,
    @SerialName("reuse_window_timeout_ms") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val reuseWindowTimeout: Duration = 30.minutes,
    @SerialName("leftover_grace_duration") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val leftoverGracePeriod: Duration = 30.days,
    @SerialName("statistics_period") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val statisticsPeriod: Duration = 1.hours,
    @SerialName("kitchen_sink") private val allowKitchenSink: Boolean = false,
    @SerialName("download_cache_ttl_ms") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val downloadCacheTTL: Duration = 3.days,
    val gateway: Boolean = true,
    @SerialName("devcontainers_integration")
    val enableDevcontainersIntegration: Boolean = false,
    val welcome: Boolean = false,
    @SerialName("show_hidden_tools") val showHiddenTools: Boolean = false,
    @Transient val showAiChat: Boolean = false,
    @SerialName("browser_integration") val browserIntegration: Boolean = false,
    @SerialName("allowed_browser_extensions") val allowedBrowserExtensions: List<String> = listOf(),
    @SerialName("backup_cache_ttl_ms") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val backupCacheTTL: Duration = 3.days,
    @SerialName("frame_freeze_detect_enabled") val frameFreezeDetectEnabled: Boolean = false,
    @SerialName("additional_network_delay") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val additionalNetworkLatency: Duration = Duration.ZERO,
    @SerialName("failed_update_postpone_duration_ms") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val failedUpdatePostponeDuration: Duration = 1.hours,
    @SerialName("failed_self_update_postpone_duration_ms") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val failedSelfUpdatePostponeDuration: Duration = 1.days,
    @SerialName("feed_refresh_interval_ms") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val feedRefreshInterval: Duration = 1.hours,
    @SerialName("show_bandwidth_usage") val showBandwidthUsage: Boolean = false,
    @SerialName("log_transport_metrics") val logTransportMetrics: Boolean = false,
    @Transient val multiWindowMode: Boolean = false,
    @SerialName("ai_chat_hotkey") val aiChatHotkey: String = "Alt+/",
    @SerialName("new_environment_busy_extension_time") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val newEnvironmentFormBusyExtensionTime: Duration = 10.seconds,
    @SerialName("tool_feed_source") val toolFeedSource: ToolFeedSource = ToolFeedSource.PRODUCTION,
    @SerialName("plugins_source") val pluginsSource: String = "PROD",
    @SerialName("tool_feed_file_path") val toolFeedFilePath: String? = null,
    @SerialName("tool_feed_url") val toolFeedUrl: String? = null,
    @SerialName("advanced_ide_directory_management_enabled") val advancedIDEDirectoryManagementEnabled: Boolean = false,
    @SerialName("enable_license_ui") val enableLicenseUI: Boolean = false,
    @SerialName("use_modern_client_connection_flow") val useModernClientConnectionFlow: Boolean = true,
    @SerialName("use_symmetrical_animated_border_style") val useSymmetricalAnimatedBorderStyle: Boolean = true,
    @SerialName("enable_jbides_rd_integration") val enableJbidesRdIntegration: Boolean = false,
    @SerialName("detect_tools_freezes") val detectToolsFreezes: Boolean = false
)
