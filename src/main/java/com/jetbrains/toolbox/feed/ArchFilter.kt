/*
 * Enumerates the three architecture filter choices: any architecture, x64 only, or ARM64 only.
 */
package com.jetbrains.toolbox.feed

enum class ArchFilter {
    ANY_ARCH, ONLY_X64, ONLY_ARM64
}
