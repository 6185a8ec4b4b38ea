/*
 * A serializable channel extension, tagged dotDesktop in polymorphic output, that records a
 * .desktop file path; its equality, hash and text form depend only on that path.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
@SerialName("dotDesktop")
class DotDesktopFileChannelExtension(
    @Serializable(with = OkioPathSerializer::class) val dotDesktopFileName: Path
) : ChannelExtension {
    override fun toString(): String = "DotDesktopFileChannelExtension(dotDesktopFileName=$dotDesktopFileName)"

    override fun hashCode(): Int = dotDesktopFileName.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact type check means an instance only matches another of the same type with an
        // equal path.
        if (other !is DotDesktopFileChannelExtension) return false
        return dotDesktopFileName == other.dotDesktopFileName
    }
}
