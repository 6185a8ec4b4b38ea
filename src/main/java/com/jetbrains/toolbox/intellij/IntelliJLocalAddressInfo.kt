package com.jetbrains.toolbox.intellij

import kotlinx.datetime.Instant

/**
 * Contains the information needed to communicate with the Backend process of an IntelliJ product.
 *
 * @property baseUrl the base URL
 * @property token the current authorization token
 * @property lastModified the last modification time of the information
 */
public data class IntelliJLocalAddressInfo(
    public val baseUrl: String,
    public val token: String,
    private val lastModified: Instant,
)
