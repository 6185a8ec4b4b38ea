/*
 * Describes one version offered for an application: its name, quality and major version, plus an
 * optional icon, release notes and licensing data.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.RemoteFeedItemLicensing
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin builds a serializer from these constructor properties, so each
 * property's type, nullable ones included, must itself be serializable.
 */
@Serializable
data class AvailableVersion(
    val name: String,
    val quality: ApplicationQuality,
    val majorVersion: ApplicationMajorVersion,
    val icon: ImageId?,
    val whatsNew: WhatsNew?,
    val licensing: RemoteFeedItemLicensing?
) {
    object Factory
}
