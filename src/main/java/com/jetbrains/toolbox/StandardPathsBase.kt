/*
 * Resolves the filesystem locations the app uses (data, cache, config, install, log, desktop and
 * application directories) for Windows, macOS and Linux. Most paths first read a "toolbox.*" JVM
 * system property and, only when it is unset, fall back to a per-OS default. Those defaults come
 * from XDG environment variables on Linux, from known-folder lookups or environment variables on
 * Windows, and from fixed home-relative paths on macOS. Plain vals are computed in declaration
 * order during construction, so a val may only read vals declared above it or lazy ones.
 * Getter-backed properties re-read properties and the environment on every access.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.extensions.nullIfBlank
// Aliased so that the unqualified `OS` still refers to this package's OS object
import com.jetbrains.toolbox.common.platform.OS as PlatformOS
import com.sun.jna.platform.win32.KnownFolders
import java.io.File
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * The toolboxDirName becomes the last path segment of the data, cache and system data locations,
 * for example "JetBrains/<toolboxDirName>" under localAppData.
 */
open class StandardPathsBase(val toolboxDirName: String) : WellKnownPaths {

  final override val home = System.getProperty("user.home").toPath()
  /**
   * Used only for the existence checks in applicationDirs and xdgDataDirs.
   */
  private val fileSystem = FileSystem.SYSTEM
  private val separator = File.separator
  val pathSeparator = File.pathSeparator

  /**
   * On Windows and Linux the environment value goes through nullIfBlank before the home-relative
   * fallback is used.
   */
  private val appData = System.getProperty("toolbox.appData.path")?.toPath() ?: when (PlatformOS.type) {
    PlatformOS.Type.Windows -> System.getenv("APPDATA")?.nullIfBlank?.toPath() ?: home.resolve("AppData/Roaming")
    PlatformOS.Type.Mac -> home.resolve("Library/Application Support")
    PlatformOS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".local/share")
  }

  val applicationsLocationFile = System.getProperty("toolbox.applicationsLocation.path")?.toPath() ?: when (PlatformOS.type) {
    PlatformOS.Type.Windows -> appData.resolve("Microsoft").resolve("Windows").resolve("Start Menu").resolve("Programs")
    PlatformOS.Type.Mac -> "/Applications".toPath()
    PlatformOS.Type.Linux -> home.resolve(".local").resolve("share").resolve("applications")
  }

  /**
   * This is lazy, so toolboxDataLocation and userInstallPath, which are eager, trigger its first
   * evaluation during construction.
   */
  final override val localAppData: Path by lazy {
    System.getProperty("toolbox.localAppData.path")?.toPath() ?: when (PlatformOS.type) {
      PlatformOS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_LocalAppData)?.toPath() ?: home.resolve("AppData/Local")
      PlatformOS.Type.Mac -> home.resolve("Library/Application Support")
      PlatformOS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".local/share")
    }
  }

  /**
   * Open, so a subclass may replace the whole lookup. The system property is read once, on first
   * access.
   */
  open val roamingAppData: Path by lazy {
    System.getProperty("toolbox.roamingAppData.path")?.toPath() ?: when (PlatformOS.type) {
      PlatformOS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_RoamingAppData)?.toPath() ?: home.resolve("AppData/Roaming")
      PlatformOS.Type.Mac -> "".toPath()
      PlatformOS.Type.Linux -> "".toPath()
    }
  }

  /**
   * On Windows this is also the parent of toolboxCacheLocation, so the cache ends up inside the
   * data directory there.
   */
  final override val toolboxDataLocation = localAppData.resolve("JetBrains").resolve(toolboxDirName)

  override val userInstallPath = System.getProperty("toolbox.userInstall.path")?.toPath() ?: when (PlatformOS.type) {
    PlatformOS.Type.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_UserProgramFiles)
      ?: "${localAppData}\\Programs").toPath()
    PlatformOS.Type.Mac -> System.getProperty("user.home").toPath().resolve("Applications")
    PlatformOS.Type.Linux -> localAppData.resolve("JetBrains").resolve("Toolbox").resolve("apps")
  }

  val pluginDataPath = toolboxDataLocation.resolve("plugins")

  override val systemInstallPath: Path by lazy {
    System.getProperty("toolbox.systemInstall.path")?.toPath() ?: when (PlatformOS.type) {
      PlatformOS.Type.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramFiles) ?: "C:\\Program Files\\").toPath()
      PlatformOS.Type.Mac -> "/Applications".toPath()
      PlatformOS.Type.Linux -> "/usr/local/bin/".toPath()
    }
  }

  /**
   * The property value is split on ';', so "D:\Apps;E:\Apps" gives two paths. On Windows the
   * default list has one entry, or none when the x86 folder lookup returns null.
   */
  override val additionalSystemInstallPaths: List<Path> by lazy {
    (System.getProperty("toolbox.additionalSystemInstall.path")
      ?.split(";")
      ?.map { it.toPath() }
      ?: when (PlatformOS.type) {
        PlatformOS.Type.Windows -> listOfNotNull(getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramFilesX86)?.toPath())
        PlatformOS.Type.Mac -> emptyList()
        PlatformOS.Type.Linux -> emptyList()
      })
  }

  val configLocationFile = System.getProperty("toolbox.configLocation.path")?.toPath() ?: when (PlatformOS.type) {
    PlatformOS.Type.Windows -> localAppData
    PlatformOS.Type.Mac -> home.resolve("Library").resolve("Preferences")
    PlatformOS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".config")
  }

  /**
   * Only Windows places the cache under toolboxDataLocation. macOS and Linux use a separate cache
   * root followed by "JetBrains/<toolboxDirName>".
   */
  final override val toolboxCacheLocation = System.getProperty("toolbox.cacheLocation.path")?.toPath() ?: when (PlatformOS.type) {
    PlatformOS.Type.Windows -> toolboxDataLocation.resolve("cache")
    PlatformOS.Type.Mac -> home.resolve("Library/Caches/JetBrains/$toolboxDirName")
    PlatformOS.Type.Linux -> (System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath()
      ?: home.resolve(".cache")).resolve("JetBrains").resolve(toolboxDirName)
  }

  val toolboxBackupDir = toolboxCacheLocation.resolve("backup")

  /**
   * Each `!!` throws during construction when the path has no parent. On macOS two levels are
   * dropped, so user.dir "/a/b/c" gives "/a".
   */
  final override val applicationDir: Path = System.getProperty("toolbox.application.path")?.toPath() ?: when (PlatformOS.type) {
    PlatformOS.Type.Windows -> OS.getApplicationExecutable()!!.parent!!
    PlatformOS.Type.Mac -> System.getProperty("user.dir").toPath().parent!!.parent!!
    PlatformOS.Type.Linux -> System.getProperty("user.dir").toPath()
  }

  /**
   * Lazy, so on Linux the error is thrown only when this property is read, not when the object is
   * built.
   */
  val applicationFile: Path by lazy {
    System.getProperty("toolbox.applicationFile.path")?.toPath() ?: when (PlatformOS.type) {
      PlatformOS.Type.Windows -> applicationDir.resolve("jetbrains-toolbox")
      PlatformOS.Type.Mac -> applicationDir.resolve("Contents").resolve("MacOS").resolve("jetbrains-toolbox")
      PlatformOS.Type.Linux -> error("ApplicationFile is not implemented on linux")
    }
  }

  val okioTempDir: Path = System.getProperty("java.io.tmpdir").toPath()

  override val configHome: Path = when (PlatformOS.type) {
    PlatformOS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_RoamingAppData)?.toPath() ?: home.resolve("AppData/Roaming")
    PlatformOS.Type.Mac -> home.resolve("Library/Application Support")
    PlatformOS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".config")
  }

  override val cacheHome: Path = when (PlatformOS.type) {
    PlatformOS.Type.Windows -> getKnownFolderPathOrNull(KnownFolders.FOLDERID_LocalAppData)?.toPath() ?: home.resolve("AppData/Local")
    PlatformOS.Type.Mac -> home.resolve("Library/Caches")
    PlatformOS.Type.Linux -> System.getenv("XDG_CACHE_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".cache")
  }

  /**
   * On Windows and macOS dataHome is exactly configHome, which must therefore be initialised
   * first.
   */
  override val dataHome: Path = when (PlatformOS.type) {
    PlatformOS.Type.Windows -> configHome
    PlatformOS.Type.Mac -> configHome
    PlatformOS.Type.Linux -> System.getenv("XDG_DATA_HOME")?.nullIfBlank?.toPath() ?: home.resolve(".local/share")
  }

  /**
   * On Windows and Linux logs share cacheHome, and only macOS has a dedicated logs directory.
   */
  override val logsHome = when (PlatformOS.type) {
    PlatformOS.Type.Windows -> cacheHome
    PlatformOS.Type.Mac -> home.resolve("Library/Logs")
    PlatformOS.Type.Linux -> cacheHome
  }

  /**
   * Reads appData and configLocationFile, so both must stay declared above this line. Linux uses
   * the config location while the other systems use the roaming data location.
   */
  override val vSCodeConfigDir: Path = when (PlatformOS.type) {
    PlatformOS.Type.Windows -> appData
    PlatformOS.Type.Mac -> appData
    PlatformOS.Type.Linux -> configLocationFile
  }.resolve("JetBrains").resolve("VSCode")

  val desktopLocation: Path
    get() = System.getProperty("toolbox.desktopLocation.path")?.toPath() ?: home.resolve("Desktop")

  /**
   * Open and getter-backed, so the property is re-read on every access. On Linux the name is
   * lowercased, so "Toolbox" gives "/usr/share/jetbrains-toolbox".
   */
  override open val toolboxSystemDataLocation: Path
    get() = System.getProperty("toolbox.systemDataLocation.path")?.toPath() ?: when (PlatformOS.type) {
      PlatformOS.Type.Windows -> (getKnownFolderPathOrNull(KnownFolders.FOLDERID_ProgramData)
        ?: "C:/ProgramData").toPath().resolve("JetBrains/$toolboxDirName")

      PlatformOS.Type.Mac -> "/Library/Application Support/JetBrains/$toolboxDirName".toPath()
      PlatformOS.Type.Linux -> "/usr/share/jetbrains-${toolboxDirName.lowercase()}".toPath()
    }

  /**
   * Existing "applications" subdirectories of the XDG data dirs come first.
   * applicationsLocationFile is always appended last without an existence check.
   */
  val applicationDirs: List<Path>
    get() {
      val dirs = xdgDataDirs.map { it.resolve("applications") }.filter { fileSystem.exists(it) }
      return dirs + applicationsLocationFile
    }

  private val xdgDataDirs: List<Path>
    get() {
      val dirs = System.getenv("XDG_DATA_DIRS")
      // Falls back to two fixed defaults when the variable is unset or empty. These defaults are
      // not checked for existence here, but applicationDirs later checks their subdirectories.
      return if (dirs.isNullOrEmpty()) {
        listOf("/usr/local/share", "/usr/share").map { it.toPath() }
      } else {
        // Empty and relative entries are dropped, then duplicates, then missing directories, so
        // "/opt/s::rel:/opt/s" keeps only "/opt/s", and only if that directory exists.
        dirs.split(':')
          .filter { it.isNotEmpty() && it.startsWith('/') }
          .distinct()
          .map { it.toPath() }
          .filter { fileSystem.exists(it) }
      }
    }
}
