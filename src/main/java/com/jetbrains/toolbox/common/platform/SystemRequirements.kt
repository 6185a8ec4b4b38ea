package com.jetbrains.toolbox.common.platform

/**
 * Represents the system requirements of the host.
 */
sealed interface SystemRequirements {
    val cpuCores: Long
    val totalMemoryBytes: Long
    val freeDiskSpaceBytes: Long

    /**
     * Fixed remote host values: 4 cores, memory 8 * 1024^3 bytes, disk 10 * 1024^3 bytes.
     */
    data object Remote : SystemRequirements {
        override val cpuCores: Long = 4
        // 8 GiB
        override val totalMemoryBytes: Long = 8589934592L
        // 10 GiB
        override val freeDiskSpaceBytes: Long = 10737418240L
    }
}
