/*
 * Holds a tool's optional custom name and optional split-mode flag.
 */
package com.jetbrains.toolbox.tools

data class CompactToolSettings (
    override val customName: String?,
    val runInSplitMode: Boolean?,
): HasCustomName
