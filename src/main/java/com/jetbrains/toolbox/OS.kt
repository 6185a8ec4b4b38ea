/*
 * Gathers facts about the running system in one object: OS names, process id, CPU architecture,
 * desktop session variables, the Windows ANSI charset, the kernel version, a readable OS name and
 * the glibc version. The plain values are computed when the object is first loaded, the lazy ones
 * on first use, and the getters on every access. On Linux, nameAndVersion reads the lazily
 * detected distribution, which checks that it is not running on the main thread on its first
 * access.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS as OperatingSystem
import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.Win32Nls
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.nio.charset.Charset
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

object OS {
    /**
     * The display name, for example the "Linux" in "Linux 6.5.0".
     */
    val kernelName = when (OperatingSystem.type) {
        OperatingSystem.Type.Linux -> "Linux"
        OperatingSystem.Type.Mac -> "macOS"
        OperatingSystem.Type.Windows -> "Windows"
    }

    /**
     * A lowercase identifier for Linux and Windows, while the Mac value keeps the display spelling
     * "macOS".
     */
    val type = when (OperatingSystem.type) {
        OperatingSystem.Type.Linux -> "linux"
        OperatingSystem.Type.Mac -> "macOS"
        OperatingSystem.Type.Windows -> "windows"
    }

    /**
     * The id of the current JVM process.
     */
    val PID = ProcessHandle.current().pid()

    val cpuArch by lazy {
        when (Platform.cpuArch) {
            CpuArch.ARM64 -> "arm64"
            CpuArch.X86_64 -> "x64"
        }
    }

    val isMacArm by lazy {
        OperatingSystem.isMac() && Platform.cpuArch == CpuArch.ARM64
    }

    private val isWindowsArm by lazy {
        OperatingSystem.isWindows() && Platform.cpuArch == CpuArch.ARM64
    }

    /**
     * An empty string when the variable is unset.
     */
    val xdgCurrentDesktop: String = System.getenv("XDG_CURRENT_DESKTOP") ?: ""

    private val xdgSessionType = System.getenv("XDG_SESSION_TYPE") ?: ""

    /**
     * True for any session type that contains "wayland", and false when the variable is unset.
     */
    private val isLinuxWayland = xdgSessionType.contains("wayland")

    /**
     * Windows code page names are built by adding the code page number to each prefix in turn, so
     * code page 1252 is first tried as "windows-1252". Charset.forName throws for unknown names,
     * which moves the loop on to the next prefix. Other systems, and Windows when no name matches,
     * get the JVM default charset.
     */
    val systemCharset by lazy {
        if (OperatingSystem.isWindows()) {
            val codePage = Win32Nls.INSTANCE.GetACP();
            if (codePage == 65001) {
                // code page 65001 is UTF-8
                return@lazy Charsets.UTF_8
            }
            val prefixes = arrayOf("windows-", "x-windows-", "x-mswin-", "IBM", "x-IBM")

            for (prefix in prefixes) {
                try {
                    val charset = Charset.forName(prefix + codePage)
                    Logger.info("Using charset $charset for ACP $codePage")
                    return@lazy charset
                } catch (ignored: Exception) {
                }
            }
        }

        // fall back
        Charset.defaultCharset()
    }

    /**
     * Parsed again from the os.version property on each read.
     */
    val kernelVersion: BuildNumber
        get() = BuildNumber(getFullKernelVersion())

    val nameAndVersion: String
        get() {
            val result = kernelName + " " + getFullKernelVersion()
            // For a detected distribution this gives, for example, "ubuntu 22.04 (Linux 6.5.0)".
            if (OperatingSystem.isLinux() && linuxOsReleaseInfo != UnknownLinuxDistro) {
                return linuxOsReleaseInfo.id + " " + linuxOsReleaseInfo.version + " (" + result + ")"
            }
            if (OperatingSystem.isWindows()) {
                // Windows reports its os.name property, such as "Windows 11", and falls back to
                // the kernel string.
                return System.getProperty("os.name") ?: result
            }
            return result
        }

    val glibcVersion: BuildNumber
        get() = if (OperatingSystem.isLinux()) {
            // Any Throwable from the native call, including a linking error, gives ZERO instead of
            // failing the caller.
            try {
                BuildNumber(LibC.INSTANCE.gnu_get_libc_version())
            } catch (t: Throwable) {
                Logger.error(t, "Unable to get glibc version")
                BuildNumber.ZERO
            }
        } else BuildNumber.ZERO

    fun getFullKernelVersion(): String {
        return System.getProperty("os.version") ?: "Unknown OS Version"
    }

    /**
     * Linux returns null and the Mac returns the known application file. On Windows the full image
     * path of this process is queried.
     */
    fun getApplicationExecutable(os: OperatingSystem.Type = OperatingSystem.type) = when(os) {
        OperatingSystem.Type.Linux -> null
        OperatingSystem.Type.Mac -> StandardPaths.applicationFile
        OperatingSystem.Type.Windows -> {
            val pid = Kernel32.INSTANCE.GetCurrentProcessId();
            val h = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid);
            val path =  CharArray(WinDef.MAX_PATH);
            // Passed in as the buffer capacity in chars, and the call overwrites it with the
            // length it wrote, which cuts the string to size.
            val size = IntByReference(path.size);
            Kernel32.INSTANCE.QueryFullProcessImageName(h, 0, path, size);
            Kernel32.INSTANCE.CloseHandle(h);
            val executable = String(path, 0, size.value)
            executable.toPath()
        }
    }
}
