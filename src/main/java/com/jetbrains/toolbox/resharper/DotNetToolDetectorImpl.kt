package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.resharper.dto.PackagesDto
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool

import kotlinx.serialization.json.decodeFromStream

import okio.FileSystem
import okio.Path
import okio.buffer

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

import kotlin.io.use

/**
 * Detects installed .NET tools under the JetBrains installations directory. Uses a packages file included with each
 * installation to detect tools and build versions.
 */
@VisibleForTesting
class DotNetToolDetectorImpl(
  private val executableNameResolver: DotNetToolExecutableNameResolver,
  private val fileSystem: FileSystem,
) : DotNetToolDetector {

  private val installRoot = StandardPaths.localAppData.resolve("JetBrains").resolve("Installations")

  /**
   * Maps each Type's shortName to its Type; associateBy keeps the last entry if two share a name.
   */
  private val types = InstalledDotNetTool.Type.entries.associateBy { it.shortName }

  override fun detectInstalledDotNetTools(): Set<InstalledDotNetTool> {
    Logger.info(".NET tools install root: $installRoot")
    // Both checks are needed, so a missing root, or a plain file at that path, yields an empty set
    // instead of making list throw.
    if (fileSystem.exists(installRoot) && fileSystem.metadata(installRoot).isDirectory) {
      // Directories that parsePackagesFile rejects come back as null and are dropped; equal tools
      // collapse into one set entry.
      return fileSystem.list(installRoot)
        .mapNotNullTo(mutableSetOf()) { parsePackagesFile(it) }
        .also { it.forEach { tool -> Logger.info("Discovered installed JetBrains .NET tools: $tool") } }
    } else {
      Logger.info(".NET tools install root not found at $installRoot")
      return emptySet()
    }
  }

  private fun parsePackagesFile(installDir: Path): InstalledDotNetTool? {
    val packagesFile = installDir / "packages"
    if (!fileSystem.exists(packagesFile)) {
      Logger.info("Packages file is missing, skipping directory: $installDir")
      return null
    }
    return try {
      // use closes the source even when decoding throws.
      val file = fileSystem.source(packagesFile).buffer().use { source ->
        jsonx.decodeFromStream<PackagesDto>(source.inputStream())
      }
      val hostInfo = file.hostInfo
      val shortName = hostInfo.shortName
      // A shortName that matches a Type but has no executable on disk falls through to the prefix
      // check and then to Unknown.
      val type = resolveToolOrNull(installDir, shortName)
        ?: resolveAsReSharperOrNull(shortName) ?: run {
          Logger.warn("Unknown reSharper tool name='$shortName'")
          InstalledDotNetTool.Tool.Unknown(shortName)
        }
      val hive = hostInfo.hive
      val wave = hostInfo.wave
      InstalledDotNetTool(type, installDir, hive, wave)
    } catch (t: Throwable) {
      Logger.warn(t, "Error parsing .NET install root: $installDir")
      null
    }
  }

  private fun resolveAsReSharperOrNull(shortName: String): InstalledDotNetTool.Tool.ReSharperPlatform? {
    return shortName.takeIf { it.startsWith("ReSharperPlatformVs") }
      ?.let { InstalledDotNetTool.Tool.ReSharperPlatform(it.removePrefix("ReSharperPlatformVs")) }
  }

  private fun resolveToolOrNull(
    installDir: Path,
    shortName: String,
  ): InstalledDotNetTool.Tool.Known? {
    // The return inside let exits resolveToolOrNull with the first existing candidate, tried in
    // resolver order; Known always gets an empty list here.
    return types[shortName]?.let { type ->
      val executableNames = executableNameResolver.getExecutableNames(type)
      executableNames.asSequence().map { installDir.resolve(it) }.firstOrNull { fileSystem.exists(it) }?.let { path ->
        return InstalledDotNetTool.Tool.Known(type, path, emptyList())
      } ?: run {
        Logger.warn("None of [${executableNames.joinToString()}] found in $installDir")
        null
      }
    }
  }
}
