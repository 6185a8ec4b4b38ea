/*
 * Detects the host operating system once, through JNA's Platform.getOSType, and exposes it as a
 * Type value plus cached boolean flags. If the OS is not Mac, Linux or Windows, first access to OS
 * fails with an error.
 */
package com.jetbrains.toolbox.common.platform

import com.sun.jna.Platform

object OS {
    /**
     * Object properties initialize in declaration order, so this must stay above the flags that
     * read it.
     */
    val type =
        when (val type = Platform.getOSType()) {
            Platform.MAC -> Type.Mac
            Platform.LINUX -> Type.Linux
            Platform.WINDOWS -> Type.Windows
            else -> error("Unknown OS type $type")
        }
    val isLinux: Boolean = type.isLinux()
    val isMac: Boolean = type.isMac()
    val isWindows: Boolean = type.isWindows()
    val isUnix: Boolean = type.isUnix()
    // Callers also ask as functions; the JVM names differ from the getters that Java callers use.
    @JvmName("isLinuxNow") fun isLinux() = isLinux
    @JvmName("isMacNow") fun isMac() = isMac
    @JvmName("isWindowsNow") fun isWindows() = isWindows
    @JvmName("isUnixNow") fun isUnix() = isUnix

    enum class Type {
        Windows,
        Linux,
        Mac;

        fun isLinux() = this == Linux
        fun isMac() = this == Mac
        fun isWindows() = this == Windows
        /**
         * Unix here covers only Linux and Mac, so Windows is the one type for which this is false.
         */
        fun isUnix() = this == Linux || this == Mac
    }
}
