/*
 * Serializable Git repository identified by its clone URL, which also yields its display name.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.tools.model.ProjectId

import kotlinx.serialization.Serializable

import okio.Path.Companion.toPath

import java.net.URI

@Serializable
data class GitRepository(
    @Serializable(PartialUriSerializer::class) override val cloneUrl: URI,
) : VcsRepository {
    /**
     * For example, path "/org/app.git" gives "app"; an opaque URI, whose path is null, falls back
     * to the whole URL text.
     */
    override val name: String = cloneUrl.path?.let { it.toPath().nameWithoutExtension } ?: cloneUrl.toString()

    override val id: ProjectId
        get() = super<VcsRepository>.id

    override val iconSet: IconSet
        get() = IconSet.EMPTY
}
