/*
 * Processor architectures that Platform.cpuArch chooses between.
 */
package com.jetbrains.toolbox.platform

enum class CpuArch {
    ARM64,
    X86_64
}
