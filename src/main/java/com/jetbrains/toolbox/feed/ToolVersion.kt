/*
 * Holds one feed tool version with its builds, and orders versions by newest build, then quality.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ToolVersion(
    @Serializable(with = FeedInterningStringSerializer::class)
    val name: String,
    private val order: Int,
    val quality: ApplicationQuality,
    val majorVersion: ApplicationMajorVersion,
    val icon: DataUrl?,
    val whatsNew: WhatsNew? = null,
    val licensing: RemoteFeedItemLicensing? = null,
    val builds: List<Build>,
) : Comparable<ToolVersion> {

    //region comparable
    override fun compareTo(other: ToolVersion): Int {
        // The highest build number decides first, and a version without builds yields null, which
        // sorts below any number. Equal top builds fall back to quality.
        return compareValuesBy(this, other, { it.builds.maxByOrNull { it.number }?.number }, ToolVersion::quality)
    }
    //endregion
}
