/*
 * Groups directory disk usages under tags as a read-only map wrapper, adding totals and
 * deduplicated views across all tags.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.io.sum
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class CategoryDiskUsage<Tag>(
    private val map: Map<Tag, Set<DirectoryDiskUsage>>,
) : Map<Tag, Set<DirectoryDiskUsage>> by map {

    /**
     * Sums after flattening without deduplication, so a directory listed under two tags is counted
     * twice.
     */
    val totalFileSize: FileSize
        get() = values.flatten().map { it.size }.sum()

    fun knownDirectoryDiskUsages(): Set<DirectoryDiskUsage> = values.flatten().toSet()

    fun knownDirectoryPaths() = values.flatten().map { it.path }.toSet()

    companion object {
        fun <Tag> empty(): CategoryDiskUsage<Tag> = CategoryDiskUsage(emptyMap())
    }
}

public inline fun <Tag> Map<Tag, Set<DirectoryDiskUsage>>.toCategoryDiskUsage(): CategoryDiskUsage<Tag> = CategoryDiskUsage(this)
