/*
 * Models which IDE backend version to select as one of three cases: the latest build of at least a
 * given quality, a fixed version with its quality, or a TeamCity build with its artifact location.
 * The whole hierarchy serializes through a custom serializer. Each case gives a plain toString and
 * a localizable display string from the factory on SpaceportProvider.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.serialization.Serializable

/**
 * Describes which IDE version should be selected.
 */
@Serializable(with = PrefferedIdeVersionSerializer::class)
sealed class PreferredIdeVersion {
    /**
     * Selects the **latest** version, available with the specified minimum quality - [minimumQuality].
     */
    @Serializable
    data class LatestOfQuality(val minimumQuality: IdeVersionQuality): PreferredIdeVersion() {

        /**
         * Built from the enum constant's name and not localized, unlike presentationString.
         */
        override fun toString(): String = "Latest ${minimumQuality.name}"

        override fun presentationString() = SpaceportProvider.localizableStringFactory
            .ptrl(
                "Latest {{minimumQualityName}}",
                "minimumQualityName" to minimumQuality.name
            )
    }

    /**
     * Selects the specified **fixed** version.
     */
    @Serializable
    data class Fixed(
        /**
         * Backend version.
         */
        val version: String,
        /**
         * Expected quality.
         */
        val quality: IdeVersionQuality
    ) : PreferredIdeVersion() {
        override fun toString(): String = "$version ${quality.name}"

        /**
         * Passes the version with no placeholders, so the quality appears only in toString.
         */
        override fun presentationString() = SpaceportProvider.localizableStringFactory
            .ptrl(
                version
            )
    }

    /**
     * Selects the specified TeamCity build.
     */
    @Serializable
    data class TeamcityBuild(
        val buildId: String,

        val backendArtifactLocation: String
    ) : PreferredIdeVersion() {
        override fun toString(): String {
            return "TeamCity Build $buildId ($backendArtifactLocation)"
        }

        /**
         * Fills the buildNumber placeholder with buildId; the artifact location is left out and
         * shows only in toString.
         */
        override fun presentationString() = SpaceportProvider.localizableStringFactory
            .ptrl(
                "TeamCity Build {{buildNumber}}",
                "buildNumber" to buildId
            )
    }

    /**
     * Each case must supply its user-facing text as a LocalizableString.
     */
    abstract fun presentationString(): LocalizableString
}
