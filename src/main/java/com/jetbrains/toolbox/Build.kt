package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Toolbox application information
 */
object Build {
    val isEAP = false
    val isSNAPSHOT = false
    @JvmName("isSnapshotBuild") fun isSNAPSHOT() = isSNAPSHOT
    val buildNumber: BuildNumber = BuildNumber("2.8.1.52155")
    val commitHash = "be12f4283b6834db93a6545561b9119c7c9a1ceb"
    val buildDate = Instant.fromEpochSeconds(1754935444)
    /**
     * Computed on every access in the system time zone, so it can differ by zone around New Year.
     */
    val buildYear: Int
        get() = buildDate.toLocalDateTime(TimeZone.currentSystemDefault()).year

    /**
     * This string contains no .SNAPSHOT, so the replace leaves 1.4.52155 unchanged.
     */
    val pluginApiVersion = BuildNumber("1.4.${52155}".replace(".SNAPSHOT", ".999999"))

    val isTimeBombEnabled = false
    val allowSpoofingJBAConfig = false

    /**
     * Whether change feed source via toolbox is allowed or not
     */
    val allowChangingFeedSource = false

    /**
     * Whether to browse and run unsigned plugins from the repository
     */
    val allowUnsignedPlugins = false

    val buildIdentifier = "2bc9f49e-c71a-41f1-8f99-2a41ab5236da"
    /**
     * BuildNumber's toString gives the raw value, e.g. "JetBrains Toolbox 2.8.1.52155".
     */
    val applicationFullNameVersion = "JetBrains Toolbox $buildNumber"

    /**
     * User http client user-agent
     */
    val userAgent = "Toolbox/$buildNumber (${System.getProperty("os.name")})"

    /**
     * Toolbox app icon
     */
    private val Icon: ImageData? =
        Build::class.java.getResourceAsStream("/toolbox.svg")?.use {
            // Null when /toolbox.svg is not on the classpath; the stream is closed after reading.
            it.readAllBytes()
        }?.let { data ->
            ImageData(data, ImageType.SVG)
        }

    /**
     * Whether toolbox is running as an agent; set by the caller
     */
    var isAgent = false
}
