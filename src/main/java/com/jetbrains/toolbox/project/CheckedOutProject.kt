/*
 * Sealed project kind with a last-modified time and a deleted flag, which setDeleted supplies as a
 * CheckedOutProject.
 */
package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant

sealed interface CheckedOutProject : Project {
    val lastModified: Instant
    val deleted: Boolean

    fun setDeleted(deleted: Boolean): CheckedOutProject
}
