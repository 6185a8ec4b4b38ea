package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.Win32Exception
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * An implementation of the [CommonOpenSshPathsProvider] interface that retrieves common OpenSSH paths based on the operating system.
 * Depending on the OS (Windows, Linux, Mac), it searches for the SSH executable in the standard places.
 *
 * This class will find both built-in OpenSSH (if the capability is installed on Windows) and Git's bundled OpenSSH.
 *
 * @param validator An instance of [SshExecutableValidator] used to validate SSH executable paths.
 */
class CommonOpenSshPathsProviderImpl(
  private val validator: SshExecutableValidator,
) : CommonOpenSshPathsProvider {

  private val commonLocations: List<Path> = when (OS.type) {
    OS.Type.Windows -> windowsPaths()
    OS.Type.Linux -> emptyList()
    OS.Type.Mac -> emptyList()
  }

  private val sshOnPath = when (OS.type) {
    OS.Type.Windows -> "ssh.exe"
    OS.Type.Linux -> "ssh"
    OS.Type.Mac -> "ssh"
  }

  /**
   * Must stay after commonLocations and sshOnPath. Initializers run in declaration order and
   * calculate() reads both, so declared earlier they would still be null.
   */
  private val availablePaths = calculate()

  override val paths: List<SshExecutable>
    get() = availablePaths

  /**
   * Only the PATH entry's location is the bare name ("ssh.exe" or "ssh"), so this picks it first.
   * Resolved once at construction.
   */
  override val defaultRecommendedExecutable: SshExecutable? = availablePaths.firstOrNull { it.location == sshOnPath }
    ?: availablePaths.firstOrNull { it.type == SshExecutableType.OPENSSH_WINDOWS }
    ?: availablePaths.firstOrNull()

  private fun calculate(): List<SshExecutable> {
    // Pair of (key, location), e.g. on Windows ("ssh.exe (PATH)", "ssh.exe"): a bare name, not a
    // full path.
    val path = "$sshOnPath (PATH)" to sshOnPath
    return when (OS.type) {
      OS.Type.Windows -> {
        // The executable on the PATH is checked first, then the well-known install locations.
        val locationsToCheck = listOf(path) + commonLocations.map { "$it" to "$it" }
        // Entries failing validation are dropped, so the list may be empty. Order is kept, with
        // PATH first.
        locationsToCheck.mapNotNull { validate(it.first, it.second) }
      }
      OS.Type.Linux,
      OS.Type.Mac -> listOfNotNull(validate(path.first, path.second))
    }
  }

  private fun validate(key: String, location: String): SshExecutable? =
    when (val res = validator.validate(location)) {
      is SshExecutableValidator.Result.Failure -> null
      is SshExecutableValidator.Result.Success -> SshExecutable(res.clientType, res.version, location, key)
    }

  private fun windowsPaths(): List<Path> {
    val programFiles = tryGetKnownFolderPath(KnownFolders.FOLDERID_ProgramFiles, "PROGRAMFILES")?.let {
      it.toPath()
        .resolve("Git")
        .resolve("usr")
        .resolve("bin")
        .resolve("ssh.exe")
    }

    val programFilesX86 = tryGetKnownFolderPath(KnownFolders.FOLDERID_ProgramFilesX86, "PROGRAMFILES(X86)")?.let {
      it.toPath()
        .resolve("Git")
        .resolve("usr")
        .resolve("bin")
        .resolve("ssh.exe")
    }

    val localAppData = tryGetKnownFolderPath(KnownFolders.FOLDERID_LocalAppData, "LOCALAPPDATA")?.let {
      it.toPath()
        .resolve("Programs")
        .resolve("Git")
        .resolve("usr")
        .resolve("bin")
        .resolve("ssh.exe")
    }

    val windir = tryGetKnownFolderPath(KnownFolders.FOLDERID_Windows, "WINDIR")?.let {
      it.toPath()
        .resolve("System32")
        .resolve("OpenSSH")
        .resolve("ssh.exe")
    }

    val sysnative = tryGetKnownFolderPath(KnownFolders.FOLDERID_Windows, "WINDIR")?.let {
      it.toPath()
        .resolve("Sysnative")
        .resolve("OpenSSH")
        .resolve("ssh.exe")
    }

    // Folders that resolved to null are skipped. This order sets the fallback when no PATH or
    // OPENSSH_WINDOWS entry exists.
    return listOfNotNull(
      programFiles,
      programFilesX86,
      localAppData,
      windir,
      sysnative
    )
  }
}

/**
 * Tries to get the path of a known folder from the Windows Known Folders API with a fallback to environment variables.
 *
 * This method will first try to get the path to the requested known folder. As a second attempt,
 * it will use the value of the environment variable named by the `fallbackEnv` parameter.
 *
 * Use this method when you need to locate common installation directories of a known application on Windows.
 *
 * @param knownFolder The GUID of the known folder to retrieve (defined in [KnownFolders]).
 * @param fallbackEnv The name of the environment variable to use as a fallback for this known folder.
 * @return The path to the known folder, or null if neither the API nor the environment variable is available.
 */
private fun tryGetKnownFolderPath(knownFolder: Guid.GUID, fallbackEnv: String): String? {
  return try{
    Shell32Util.getKnownFolderPath(knownFolder)
  } catch (e: Win32Exception) {
    Logger.debug(e, "Failed to retrieve known folder: $knownFolder")
    System.getenv(fallbackEnv)
  }
}
