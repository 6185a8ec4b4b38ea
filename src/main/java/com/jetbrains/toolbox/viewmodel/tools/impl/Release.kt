/*
 * Describes a release as a version, a build and an optional date, linked through update to a
 * following release; both formatters walk that chain recursively and join each link with an arrow.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.BuildNumber

import kotlinx.datetime.LocalDateTime

data class Release(val version: String, private val build: BuildNumber, private val releaseDate: LocalDateTime?, val update: Release?) {

    fun getFormattedVersion(appendBuild: Boolean): String {
        val currentBuild = if (appendBuild) " (${build})" else ""
        val currentVersion = version + currentBuild
        return if (update == null) {
            currentVersion
        } else {
            // Recurses with the same flag, so with appendBuild false a release 1.0 whose update is
            // 1.1 formats as "1.0 → 1.1".
            currentVersion + " → ${update.getFormattedVersion(appendBuild)}"
        }
    }

    fun getFormattedBuild(dateFormatter: (LocalDateTime) -> String): String {
        // With a null releaseDate the date suffix is left out entirely and the formatter is not
        // called.
        val currentReleaseDate = if (releaseDate != null) " (${dateFormatter(releaseDate)})" else ""
        val currentBuild = build.toString() + currentReleaseDate

        return if (update == null) {
            currentBuild
        } else {
            currentBuild + " → ${update.getFormattedBuild(dateFormatter)}"
        }
    }

    companion object
}
