/*
 * Holds the catalogue of available tools as immutable data: AvailableToolsList wraps a list of
 * Tool entries and a fromTbe flag, and each Tool bundles identity, display text, icon, languages,
 * latest stable build and optional freshness and license details.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.datetime.LocalDate

data class AvailableToolsList(
    val tools: List<Tool>,
    val fromTbe: Boolean
) {
    companion object {
        /**
         * A single shared instance with no tools and fromTbe false; as a data class it equals any
         * list built from the same values.
         */
        val empty = AvailableToolsList(emptyList(), false)
    }

    object Factory

    data class Tool(
        val id: ApplicationType,
        val name: String,
        val icon: ImageId?,
        val vendor: String?,
        val description: String,
        val htmlDescription: String?,
        val launched: LocalDate?,
        val languages: List<SupportedLanguage>,
        val latestStableBuild: BuildNumber,
        val latestStableVersionName: String,
        val freshnessPeriod: FreshnessPeriod?,
        val licenseInfo: LicenseInfo?
    ) {
        object Factory
    }
}
