package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.platform.OS

/**
 * Returns the name of the subdirectory within the tool's installation directory that stores the given [index]th variant
 * of this tool on [os].
 *
 * On Linux the tool name is lowercased and spaces are replaced with hyphens; on macOS the name gets an `.app` suffix.
 */
fun ToolBuild.directoryName(os: OS.Type, index: Int): String = buildString {
    when (os) {
        OS.Type.Linux -> tool.name.replace(' ', '-').lowercase().let(::append)
        else -> append(tool.name)
    }

    // Indices of 1 and below add no suffix; "My Tool" at index 2 gives "my-tool-2" on Linux, "My
    // Tool 2.app" on macOS.
    if (index > 1) {
        append(if (os == OS.Type.Linux) '-' else ' ')
        append(index)
    }

    if (os == OS.Type.Mac) {
        append(".app")
    }
}
