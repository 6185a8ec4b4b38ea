/*
 * Resolves the frontend's Unix domain socket path. On Linux it prefers XDG_RUNTIME_DIR and
 * otherwise falls back to a per-user file in the temp directory; on other systems it uses a fixed
 * name in the temp directory. Each getter recomputes its value, so property and environment
 * lookups run again on every access.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.toolbox.common.platform.OS
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.Path

object FrontendConstants {
  private const val socketName = "jb.tbx.frontend.sock"

  val socketPath: Path
    get() = when (OS.type) {
      OS.Type.Linux -> socketPathLinux
      else -> socketPathGeneric
    }

  val socketAddress: UnixDomainSocketAddress
    get() = UnixDomainSocketAddress.of(socketPath)

  private val socketPathGeneric: Path
    get() = Path.of(baseDirectory, socketName)

  private val socketPathLinux: Path
    get() {
      val dir = linuxXdgRuntimeDir
      if (dir != null) return Path.of(dir, socketName)

      val username = userName
      val fallbackBase = baseDirectory
      return Path.of(fallbackBase, "toolbox-frontend-$username.sock")
    }

  private val userName: String
    get() {
      val userNameProp = System.getProperty("user.name")
      // A blank or "?" user.name counts as unknown, so USER is tried next, then the literal
      // "user".
      val hasProp = !userNameProp.isNullOrBlank() && userNameProp != "?"

      return when {
        hasProp -> userNameProp!!
        else -> System.getenv("USER") ?: "user"
      }
    }

  private val baseDirectory: String
    get() = System.getProperty("java.io.tmpdir")

  private val linuxXdgRuntimeDir: String?
    get() {
      val xdgDirPath = System.getenv("XDG_RUNTIME_DIR")
      // The directory must exist, otherwise the temp-directory fallback is used.
      if (!xdgDirPath.isNullOrBlank() && Files.exists(Path.of(xdgDirPath))) {
        return xdgDirPath
      }

      return null
    }
}
