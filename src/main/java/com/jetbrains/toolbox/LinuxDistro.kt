package com.jetbrains.toolbox

/** A Linux distribution as its release file names it (see [linuxOsReleaseInfo]). */
data class LinuxDistro(
    val id: String,
    val version: String,
    val name: String?,
    val prettyName: String?
)
