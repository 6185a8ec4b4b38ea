/*
 * Records one directory's path, size and last-modified instant as a serializable value, writing
 * the path through OkioPathSerializer and the instant as ISO-8601 text. Two records are equal only
 * when all three fields match.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
public class DirectoryDiskUsage(
    @Serializable(with = OkioPathSerializer::class)
    val path: Path,
    val size: FileSize,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastModifiedAt: Instant
) {
    override fun toString(): String =
        "DirectoryDiskUsage(path=$path, size=$size, lastModifiedAt=$lastModifiedAt)"

    /**
     * Folds the three field hashes with multiplier 31, over the same fields that equals compares,
     * so equal records get equal hashes.
     */
    override fun hashCode(): Int {
        var result = path.hashCode()
        result = result * 31 + size.hashCode()
        result = result * 31 + lastModifiedAt.hashCode()
        return result
    }

    /**
     * Returns false at the first field that differs, and null or any other type is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DirectoryDiskUsage) return false
        if (path != other.path) return false
        if (size != other.size) return false
        if (lastModifiedAt != other.lastModifiedAt) return false
        return true
    }
}
