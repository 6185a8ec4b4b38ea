/*
 * Holds the display data of one installable tool, builds its accessibility text and scores how
 * well a search filter matches it. rankByMatch adds 2 raised to the rank of each kind of match it
 * finds: a one-letter language shortcut, the name, the description, and the language list or
 * parsed technologies. The technologies text is cut from the HTML description lazily, at most
 * once, using the localized headings from getSupportedLanguagesPrefixes. equals, hashCode and
 * toString cover all twelve constructor values, private ones included.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.Rankable
import kotlin.math.pow

class AvailableToolViewState(
    val toolId: ApplicationType,
    val name: String,
    val description: String,
    val vendor: String?,
    val icon: Image?,
    val stableVersionName: String,
    val latestBuildNumber: BuildNumber,
    val freshnessPeriod: FreshnessPeriod?,
    val licenseInfo: LicenseInfo?,
    private val languages: List<SupportedLanguage>,
    private val htmlDescription: String?,
    private val bestDistribution: DistributionId
) : Rankable {
    
    // Text following a localized "supported languages and technologies" heading in the HTML description
    private val technologies by lazy {
        // Returns the text after the first heading found. After a leading <br>, it is the rest of
        // the HTML as is. After a <ul>, it is the list items joined by commas, so "<b>Supported
        // languages and technologies</b><ul><li>Java</li><li>Kotlin</li></ul>" gives "Java,
        // Kotlin". Any other markup after the heading gives an empty string, and a missing heading
        // or a null description becomes empty through orEmpty.
        htmlDescription?.let { html ->
            val prefix = getSupportedLanguagesPrefixes().firstOrNull { html.contains(it) }
            if (prefix != null) {
                val afterLanguages = html.substringAfter(prefix)
                return@let if (afterLanguages.startsWith("<br>")) {
                    afterLanguages.substringAfter("<br>")
                } else if (afterLanguages.startsWith("<ul>")) {
                    afterLanguages.substringAfter("<li>").substringBeforeLast("</li>").split("</li><li>").joinToString()
                } else {
                    ""
                }
            } else {
                null
            }
        }.orEmpty()
    }

    fun getAccessibleContent(): LocalizableString {
        // A null vendor selects the shorter template, which has no vendor part.
        return vendor?.let {
            trl(
                "{{toolName}} by {{vendor}}: {{description}}. Click to learn more.",
                "toolName" to name,
                "vendor" to it,
                "description" to description
            )
        } ?: trl(
            "{{toolName}}: {{description}}. Click to learn more.",
            "toolName" to name,
            "description" to description
        )
    }

    override fun rankByMatch(filter: String): Int {
        // An empty filter skips every field check and returns only the Default rank's power of
        // two.
        if (filter.isEmpty()) {
            return 2f.pow(AvailableToolMatchRanks.Default.rank).toInt()
        }
        var aggregatedRank = 0f
        // Only the exact filter "R" or "C", in either case, earns this bonus: "R" for dataSpell,
        // "C" for cLion or appCode.
        if (filter.equals("R", ignoreCase = true) && toolId == WellKnownApplications.dataSpell
            || filter.equals("C", ignoreCase = true) && (toolId == WellKnownApplications.cLion || toolId == WellKnownApplications.appCode)
        ) {
            aggregatedRank += 2f.pow(AvailableToolMatchRanks.OneLetterLanguage.rank)
        }
        if (valueMatches(name, filter)) {
            aggregatedRank += 2f.pow(AvailableToolMatchRanks.Name.rank)
        }
        if (valueMatches(description, filter)) {
            aggregatedRank += 2f.pow(AvailableToolMatchRanks.Description.rank)
        }
        // Languages are matched as one string of display names joined by ", ". Because of the
        // short-circuit, technologies is parsed only when that check fails.
        if (valueMatches(languages.joinToString { it.displayName }, filter)
            || valueMatches(technologies, filter)
        ) {
            // Only one Language bonus is added, even when both the languages and the technologies
            // match.
            aggregatedRank += 2f.pow(AvailableToolMatchRanks.Language.rank)
        }
        // With nothing matched the result is 0, and the float sum is truncated to Int.
        return aggregatedRank.toInt()
    }

    override fun toString(): String {
        return "AvailableToolViewState(toolId=$toolId, name=$name, description=$description, vendor=$vendor, icon=$icon, stableVersionName=$stableVersionName, latestBuildNumber=$latestBuildNumber, freshnessPeriod=$freshnessPeriod, licenseInfo=$licenseInfo, languages=$languages, htmlDescription=$htmlDescription, bestDistribution=$bestDistribution)"
    }

    /**
     * Combines the same twelve values that equals compares, counting each null one as 0. A new
     * property must be added here, in equals and in toString together.
     */
    override fun hashCode(): Int {
        var result = toolId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + (vendor?.hashCode() ?: 0)
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + stableVersionName.hashCode()
        result = 31 * result + latestBuildNumber.hashCode()
        result = 31 * result + (freshnessPeriod?.hashCode() ?: 0)
        result = 31 * result + (licenseInfo?.hashCode() ?: 0)
        result = 31 * result + languages.hashCode()
        result = 31 * result + (htmlDescription?.hashCode() ?: 0)
        result = 31 * result + bestDistribution.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AvailableToolViewState) {
            return false
        }
        if (toolId != other.toolId) {
            return false
        }
        if (name != other.name) {
            return false
        }
        if (description != other.description) {
            return false
        }
        if (vendor != other.vendor) {
            return false
        }
        if (icon != other.icon) {
            return false
        }
        if (stableVersionName != other.stableVersionName) {
            return false
        }
        if (latestBuildNumber != other.latestBuildNumber) {
            return false
        }
        if (freshnessPeriod != other.freshnessPeriod) {
            return false
        }
        if (licenseInfo != other.licenseInfo) {
            return false
        }
        if (languages != other.languages) {
            return false
        }
        if (htmlDescription != other.htmlDescription) {
            return false
        }
        if (bestDistribution != other.bestDistribution) {
            return false
        }
        return true
    }
}
