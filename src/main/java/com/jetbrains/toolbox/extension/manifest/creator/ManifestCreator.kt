package com.jetbrains.toolbox.extension.manifest.creator

import com.jetbrains.toolbox.extension.manifest.model.Manifest
import kotlinx.serialization.SerializationStrategy

/**
 * Creates the manifest for one of the supported native messaging hosts
 * ([ChromeManifest],[FirefoxManifest]) and provides its serializer
 */
interface ManifestCreator<T : Manifest> {

    /**
     * Must be the serializer for the same type that createManifest returns.
     */
    val serializer: SerializationStrategy<T>

    fun createManifest(): T
}
