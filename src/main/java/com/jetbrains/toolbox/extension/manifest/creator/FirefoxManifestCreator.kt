/*
 * Builds the Firefox native messaging host manifest with the same name, description, helper path
 * and stdio type as the Chrome creator, but filters the allowed extension ids with a regex instead
 * of a prefix.
 */
package com.jetbrains.toolbox.extension.manifest.creator

import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.extension.manifest.model.FirefoxManifest
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.serialization.KSerializer

class FirefoxManifestCreator(
    private val metadataProvider: ManifestMetadataProvider,
    private val settingsManager: SettingsManager
) : ManifestCreator<FirefoxManifest> {

    override val serializer: KSerializer<FirefoxManifest> = FirefoxManifest.serializer()

    // Firefox extension ids: a braced UUID or a temporary add-on id
    private val extensionIdRegex = Regex("""\{[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}}|[a-f0-9]{40}@temporary-addon""")

    override fun createManifest(): FirefoxManifest {
        val settings = settingsManager.settings.value
        val allowedExtensions = settings.internal.allowedBrowserExtensions
        return FirefoxManifest(
            metadataProvider.appId,
            "JetBrains Toolbox Native Messaging Proxy",
            metadataProvider.executablePath.toString(),
            "stdio",
            allowedExtensions.filter { id -> extensionIdRegex.matches(id) }
        )
    }

}
