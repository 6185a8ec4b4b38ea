package com.jetbrains.toolbox.extension.manifest.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property names become the JSON keys, and private properties are serialized too. Only
 * allowedOrigins is renamed, to allowed_origins.
 */
@Serializable
data class ChromeManifest(
    /**
     * Identifier of the native messaging app.
     */
    private val name: String,

    /**
     * Description of the app.
     */
    private val description: String,

    /**
     * The app entry point: path to the helper executable.
     */
    private val path: String,

    /**
     * Use stdio to communicate with the app
     */
    private val type: String,

    /**
     * The ids of browser extensions that are allowed to communicate with the application
     */
    @SerialName("allowed_origins")
    private val allowedOrigins: List<String>
) : Manifest
