package com.jetbrains.toolbox.extension.manifest.creator

import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.extension.manifest.model.ChromeManifest
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.serialization.KSerializer

class ChromeManifestCreator(
    private val metadataProvider: ManifestMetadataProvider,
    private val settingsManager: SettingsManager
) :
    ManifestCreator<ChromeManifest> {

    override val serializer: KSerializer<ChromeManifest> = ChromeManifest.serializer()

    override fun createManifest(): ChromeManifest {
        // The settings value is read on every call, so each manifest reflects the allowed
        // extensions at that moment.
        val settings = settingsManager.settings.value
        val allowedExtensions = settings.internal.allowedBrowserExtensions
        return ChromeManifest(
            metadataProvider.appId,
            "JetBrains Toolbox Native Messaging Proxy",
            metadataProvider.executablePath.toString(),
            "stdio",
            allowedExtensions.filter(::isChromeExtension)
        )
    }

    /**
     * This is a plain prefix test, so an entry in the Firefox id form is dropped from the allowed
     * origins.
     */
    private fun isChromeExtension(id: String): Boolean {
        return id.startsWith("chrome-extension://")
    }
}
