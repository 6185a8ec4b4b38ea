/*
 * Derives Fleet's per-user logs, caches and config directories, choosing the base by OS and
 * preferring an environment variable over a default under the user's home.
 */
package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.common.platform.OS
import okio.Path
import okio.Path.Companion.toPath

fun fleetLogDir(): Path = platformPath(
    "Logs",
    "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", ""
).let {
  // On macOS logs sit directly in Library/Logs/JetBrains/Fleet; elsewhere they share the cache
  // base plus a log subfolder.
  if (OS.isMac()) it else it.resolve("log")
}

fun fleetCachesDir(): Path = platformPath(
    "Caches",
    "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", ""
)

fun fleetConfigDirectoryPath(): Path = platformPath(
    "Application Support",
    "APPDATA", "", "XDG_CONFIG_HOME", ".config", ""
)

private fun platformPath(
    macDir: String,
    winVar: String, winSub: String,
    xdgVar: String, xdgDfl: String, xdgSub: String
): Path {
  val userHome = System.getProperty("user.home")
  val result = when (OS.type) {
    OS.Type.Mac -> "$userHome/Library/$macDir/JetBrains/Fleet"
    OS.Type.Windows -> {
      // An unset or empty variable falls back to AppData\Local for LOCALAPPDATA and to
      // AppData\Roaming otherwise.
      val base = System.getenv(winVar)?.takeIf { it.isNotEmpty() }
          ?: "$userHome\\AppData\\${if (winVar.startsWith("LOCAL")) "Local" else "Roaming"}"
      "$base\\JetBrains\\Fleet".let { if (winSub.isNotEmpty()) "$it\\$winSub" else it }
    }
    OS.Type.Linux -> {
      // With XDG_CACHE_HOME unset and home /home/u, logs land in
      // /home/u/.cache/JetBrains/Fleet/log.
      val base = System.getenv(xdgVar)?.takeIf { it.isNotEmpty() } ?: "$userHome/$xdgDfl"
      "$base/JetBrains/Fleet".let { if (xdgSub.isNotEmpty()) "$it/$xdgSub" else it }
    }

    else -> error("Unknown OS")
  }
  return result.toPath()
}
