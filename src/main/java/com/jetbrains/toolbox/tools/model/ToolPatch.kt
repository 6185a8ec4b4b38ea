/*
 * Carries one patch from a source build to a target build as a serializable value, built either
 * from decoded fields or straight from a feed Patch.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.Patch
import com.jetbrains.toolbox.feed.PatchAsserts
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.feed.RemoteChecksum
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding.
 */
@Serializable
data class ToolPatch(
    val buildNumberFrom: BuildNumber,
    val buildNumberTo: BuildNumber,
    val type: PatchFormat = PatchFormat.Unknown,
    val downloadUrl: String,
    val downloadSize: Long,
    val checksums: List<RemoteChecksum>,
    val auth: Authenticator? = null,
    val command: List<String> = emptyList(),
    val asserts: PatchAsserts? = null
)
{

    /**
     * Passes the feed fields by position, so their order must match the primary constructor.
     */
    constructor(patch: Patch): this (
        patch.buildNumberFrom,
        patch.buildNumberTo,
        patch.type,
        patch.downloadUrl,
        patch.downloadSize,
        patch.checksums,
        patch.auth,
        patch.command,
        patch.asserts)


    object Factory
}
