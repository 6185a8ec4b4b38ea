/*
 * Describes one downloadable patch between two build numbers, carried through
 * kotlinx.serialization with its URL, size, checksums and optional command.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input, and os is serialized even though it is private.
 */
@Serializable data class Patch(
    val buildNumberFrom: BuildNumber,
    val buildNumberTo: BuildNumber,
    private val os: RemoteOs,
    val type: PatchFormat = PatchFormat.Unknown,
    @Serializable(with = FeedInterningStringSerializer::class) val downloadUrl: String,
    val downloadSize: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum>,
    val command: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
    val asserts: PatchAsserts? = null,
)
