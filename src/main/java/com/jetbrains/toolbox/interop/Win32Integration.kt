/*
 * Windows helpers grouped in one object that also serves as the Win32Processes implementation.
 * They cover command-line quoting and parsing, elevated launches through ShellExecuteEx, building
 * a per-user environment from the token's default block, and keeping Start Menu shortcuts in sync
 * through NativeInteropWin32. Registry access goes through the JNA Advapi32 wrappers. Every
 * registry helper first maps a Hive to an HKEY with getHkey, then logs any Win32Exception and
 * returns null, an empty list or nothing, so the autorun and protocol-handler routines built on
 * top never see registry failures. The file-touching shortcut and attribute helpers assert they
 * are off the main thread before any disk access.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.Win32ArgumentHelper
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.getKnownFolderPathOrNull
import com.jetbrains.toolbox.interop.Win32Registry.Hive
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.awt.AlphaComposite
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File

import javax.imageio.ImageIO
import javax.swing.ImageIcon

import kotlin.jvm.optionals.getOrNull

import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

import sun.awt.shell.ShellFolder

object Win32Integration : Win32Processes {
  /**
   * Whitespace that ends an argument, but only when outside double quotes.
   */
  private val argumentDelimiters = setOf(' ', '\n', '\t', '\r')

  /**
   * Each argument is quoted by Win32ArgumentHelper and the results are joined with single spaces.
   */
  fun convertArgListToString(args: List<String>) = args.joinToString(" ") { Win32ArgumentHelper.quoteArgument(it) }
  /**
   * Backslashes are only counted until the next character shows what they mean, because they are
   * literal unless a quote follows. Example: x\\"y z" counts two backslashes, writes one, and the
   * quote opens quoting, so the space is kept and the result is the single argument x\y z.
   */
  fun convertStringToArgList(commandLine: String): List<String> {
    val ARGUMENT_DELIMITERS = argumentDelimiters
    val ret = mutableListOf<String>()
    var isInQuotes = false
    // Backslashes read but not yet written, pending the next character.
    var backslashes = 0
    // Stops runs of delimiters from producing empty arguments, while still letting a quoted ""
    // produce one.
    var emptyArgAlreadyAdded = false

    val argument = StringBuilder()

    // Writes the requested count, but always zeroes the pending count, so in the quote case the
    // other half is consumed.
    fun flushBackslashes(numBackslashes: Int) {
      repeat(numBackslashes) {
        argument.append('\\')
      }
      backslashes = 0
    }

    // Stores the current text, or an empty argument once, until a quote clears the flag again.
    fun storeArgument() {
      if (argument.isNotEmpty() || !emptyArgAlreadyAdded) {
        ret.add(argument.toString())
        argument.clear()
        emptyArgAlreadyAdded = true
      }

    }

    commandLine.forEach { ch ->
      @Suppress("LiftReturnOrAssignment")
      when (ch) {
        '\\' -> backslashes++
        '"' -> {
          // An odd count means the last backslash escapes the quote. Three backslashes then a
          // quote give one backslash and a literal quote.
          val escapedQuote = (backslashes % 2) == 1
          flushBackslashes(backslashes / 2)
          if (escapedQuote)
            argument.append('"')
          else {
            isInQuotes = !isInQuotes
            // Clearing the flag lets "" or a b "" keep an empty argument where the quotes stood.
            emptyArgAlreadyAdded = false
          }
        }

        else -> {
          // Backslashes not followed by a quote are copied as they are.
          flushBackslashes(backslashes)
          if (ARGUMENT_DELIMITERS.contains(ch) && !isInQuotes)
            storeArgument()
          else
            argument.append(ch)
        }
      }
    }

    // Trailing backslashes are literal. An empty command line falls through to storeArgument and
    // yields a list holding one empty string.
    flushBackslashes(backslashes)
    storeArgument()
    return ret
  }

  /**
   * Normal window display and SEE_MASK_NOCLOSEPROCESS, which makes ShellExecuteEx return the new
   * process handle in hProcess.
   */
  private const val SW_SHOWNORMAL = 1
  private const val SEE_MASK_NOCLOSEPROCESS = 0x40

  /**
   * The runas verb requests elevation. The boolean result of ShellExecuteEx is not read; null is
   * returned when no usable process handle comes back.
   */
  fun runProcessElevated(file: File, parameters: List<String>, workingDirectory: File): ProcessHandle? {
    Logger.info("Running elevated ${convertArgListToString(listOf(file.path) + parameters)} in $workingDirectory")
    val execInfo = ShellAPI.SHELLEXECUTEINFO().apply {
      lpVerb = "runas"
      lpFile = file.path
      lpDirectory = workingDirectory.path
      nShow = SW_SHOWNORMAL
      lpParameters = convertArgListToString(parameters)
      fMask = SEE_MASK_NOCLOSEPROCESS
    }
    Shell32.INSTANCE.ShellExecuteEx(execInfo)
    val processHandle: WinNT.HANDLE = execInfo.hProcess ?: return null
    if (processHandle == WinBase.INVALID_HANDLE_VALUE || processHandle.pointer == Pointer.NULL) return null
    // The native handle is turned into a pid and then a ProcessHandle, which is empty if the
    // process has already exited.
    val processInfo = ProcessHandle.of(Kernel32.INSTANCE.GetProcessId(processHandle).toLong()).getOrNull()
    // Closed after the pid is read, because the returned ProcessHandle is looked up by pid and
    // needs no native handle.
    Kernel32.INSTANCE.CloseHandle(processHandle)
    return processInfo
  }

  /**
   * Counts 16-bit units up to the first zero unit, reading 2 bytes per step. The pointer must
   * reference a nul-terminated wide string.
   */
  private fun wcslen(ptr: Pointer): Int {
    var len = 0L
    while (true) {
      val c = ptr.getShort(len * 2)
      if (c == 0.toShort()) {
        break
      }
      len++
    }
    return len.toInt()
  }

  /**
   * Builds the token's default environment without inheriting this process's variables (false
   * flag). The block is a run of nul-terminated UTF-16 key=value strings that ends with an empty
   * string.
   */
  private fun getEnvironmentBlock(): Map<String, String> {
    val processToken = WinNT.HANDLEByReference()
    if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), (WinNT.TOKEN_READ or WinNT.TOKEN_QUERY), processToken)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }
    val lpEnvironmentHandle = PointerByReference()
    if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(lpEnvironmentHandle, processToken.getValue(), false)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }
    try {
      val res = mutableMapOf<String, String>()
      var string: Pointer? = lpEnvironmentHandle.getValue()
      // An empty string, meaning a zero unit at the start of an entry, ends the block.
      while (string!!.getShort(0) != 0.toShort()) {
        val l = wcslen(string)
        val str = String(string.getByteArray(0, l * 2), Charsets.UTF_16LE)
        if (!str.contains('=')) {
          Logger.error("CreateEnvironmentBlock returned a string without '=': $str")
        }
        else {
          // Splits at the first '=' only, so A=b=c gives key A with value b=c.
          val key = str.substringBefore('=')
          val value = str.substringAfter('=')
          res[key] = value
        }
        // Skips the string plus its 2-byte terminator. A=1 is 3 units, so the pointer moves 8
        // bytes.
        string = string.share((l * 2 + /*terminating nul*/2).toLong())
      }
      return res
    }
    finally {
      // Each release step has its own try, so a failure to close the token still lets the block be
      // destroyed. Errors are only logged.
      try {
        Kernel32Util.closeHandleRef(processToken)
      }
      catch (e: Exception) {
        Logger.error(e, "Can't closeHandleRef, skipping")
      }
      try {
        if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(lpEnvironmentHandle.getValue())) {
          throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
      }
      catch (e: Exception) {
        Logger.error(e, "Can't destroy environment block, skipping")
      }
    }
  }

  /**
   * Names whose current-process values override the fresh block. Matching is exact and
   * case-sensitive, by list membership.
   */
  val preserveSystemEnvironmentVars = listOf(
    "ALLUSERSPROFILE",
    "APPDATA",
    "CommonProgramFiles",
    "CommonProgramFiles(x86)",
    "CommonProgramW6432",
    "COMPUTERNAME",
    "HOMEDRIVE",
    "HOMEPATH",
    "LOCALAPPDATA",
    "LOGONSERVER",
    "ProgramData",
    "ProgramFiles",
    "ProgramFiles(x86)",
    "ProgramW6432",
    "PUBLIC",
    "SESSIONNAME",
    "SystemDrive",
    "SystemRoot",
    "USERNAME",
    "USERDNSDOMAIN",
    "USERDOMAIN",
    "USERDOMAIN_ROAMINGPROFILE",
    "USERPROFILE"
  )

  /**
   * Starts from the token's default environment and copies over only the listed names from this
   * process. Any other change made to this process's environment, such as to PATH, is not carried
   * over.
   */
  fun getCurrentUserEnvironment(): Map<String, String> {
    val effective = getEnvironmentBlock().toMutableMap()
    val curEnv = System.getenv()
    for ((key, value) in curEnv) {
      if (key !in preserveSystemEnvironmentVars) continue
      effective[key] = value
    }
    return effective
  }


  /**
   * Only names ending in .bat get a sibling .ico, so C:\a\run.bat gives C:\a\run.ico. The check is
   * case-sensitive, so RUN.BAT gives null.
   */
  fun String.getExternalIconPathForExecutable(): String? = if (endsWith(".bat")) replaceAfterLast('.', "ico") else null

  /**
   * Start Menu Programs known folder, with a fixed path used when the lookup returns null.
   */
  private fun getShortcutsDirectory() =
    File(getKnownFolderPathOrNull(KnownFolders.FOLDERID_Programs)
         ?: "C:\\ProgramData\\Microsoft\\Windows\\Start Menu\\Programs")

  /**
   * An existing file path is used as given, otherwise the name is resolved under the Programs
   * folder. The .lnk is rewritten only when it is missing or unreadable, or its target or
   * description differ. Every error is logged and swallowed.
   */
  fun ensureShortcut(lnkFileName: String, description: String, lnkTarget: String) {
    assertNotMainThread("java.io.File.exists()|mkdirs()")
    try {
      val shDirectory = getShortcutsDirectory()

      val lnkFileNameFile = File(lnkFileName)
      val lnkFile = if (lnkFileNameFile.exists()) lnkFileNameFile else shDirectory / lnkFileName

      val curInfo = readShortcutTarget(lnkFile)
      if (curInfo == null || curInfo.target != lnkTarget || curInfo.description != description) {
        // Creates subfolders in the name, such as the JetBrains Toolbox folder, before the native
        // call writes the file.
        lnkFile.parentFile.mkdirs()
        val iconPath = lnkTarget.getExternalIconPathForExecutable()
        NativeInteropWin32.INSTANCE.createLnkFile(WString(lnkFile.absolutePath),
                                         WString(lnkTarget),
                                         iconPath?.let { WString(iconPath) },
                                         WString(description))
      }
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to create shortcut to $lnkTarget")

    }
  }

  /**
   * Always resolves under the Programs folder, unlike ensureShortcut. The delete result is ignored
   * and the parent folder is left in place.
   */
  fun removeShortcut(lnkFileName: String) {
    assertNotMainThread("java.io.File.delete()")
    val shDirectory = getShortcutsDirectory()
    val startMenuEntry = shDirectory / lnkFileName
    startMenuEntry.delete()
  }

  data class LnkInfo(val target: String, val description: String)
  /**
   * Returns null when the file is missing, has no target, or reading it throws. A missing
   * description reads as "no description".
   */
  fun readShortcutTarget(lnkFile: File): LnkInfo? {
    assertNotMainThread("java.io.File.exists()")

    return when {
      !lnkFile.exists() -> null
      else -> {
        try {
          val lnkInfo = NativeInteropWin32.INSTANCE.readLnkFile(WString(lnkFile.absolutePath))
          val target = lnkInfo.target?.toString()
          val description = lnkInfo.description?.toString() ?: "no description"
          // The native strings are converted to Kotlin strings before the structure is freed.
          NativeInteropWin32.INSTANCE.freeLnkInfo(lnkInfo)
          if (target.isNullOrEmpty()) return null
          return LnkInfo(target, description)
        }
        catch (t: Throwable) {
          Logger.error(t, "Failed to read shortcut to $lnkFile")
          return null
        }
      }
    }
  }

  /**
   * Relative to the Programs folder, with its own subfolder.
   */
  private const val startMenuLnkFileName = "JetBrains Toolbox/JetBrains Toolbox.lnk"
  /**
   * The description contains the build number, so a new build makes it differ and ensureShortcut
   * rewrites the shortcut.
   */
  fun ensureStartMenuShortcut() {
    if (!OS.isWindows()) return

    val toolboxPath = com.jetbrains.toolbox.OS.getApplicationExecutable()
    ensureShortcut(startMenuLnkFileName,
                   "Launches JetBrains IDEs and allows opening projects via links. (version ${Build.buildNumber})",
                   toolboxPath.toString())
  }

  fun removeStartMenuShortcut() {
    removeShortcut(startMenuLnkFileName)
  }

  const val UNINSTALL_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
  const val AUTORUN_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run"
  const val AUTORUN_REGISTRY_ENTRY_NAME = "JetBrains Toolbox"
  fun ensureAutoRunEntry() {
    if (!OS.isWindows()) return

    val toolboxPath = com.jetbrains.toolbox.OS.getApplicationExecutable()
    // For C:\T\toolbox.exe this gives "C:\T\toolbox.exe" --minimize, with the path quoted so
    // spaces in it survive.
    val expectedValue = "\"$toolboxPath\" --minimize"
    val currentValue = readRegValue(Hive.HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
    if (currentValue != expectedValue) {
      writeRegValue(Hive.HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME, expectedValue)
    }
  }

  /**
   * A missing value reads as null from readRegValue, so a delete is only attempted when a value
   * exists.
   */
  fun removeAutoRunEntry() {
    if (!OS.isWindows()) return

    val currentValue = readRegValue(Hive.HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
    if (!currentValue.isNullOrEmpty()) {
      deleteRegValue(Hive.HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
    }
  }

  /**
   * AppKey carries a raw handle value, which is wrapped directly as an HKEY pointer.
   */
  private fun getHkey(hive: Win32Registry.Hive): WinReg.HKEY =
    when (hive) {
      Hive.HKLM -> WinReg.HKEY_LOCAL_MACHINE
      Hive.HKCU -> WinReg.HKEY_CURRENT_USER
      is Hive.AppKey -> WinReg.HKEY(Pointer(hive.hkey))
    }

  /**
   * Opens the key in the 32-bit or 64-bit registry view, reads the value from the opened handle
   * with an empty subpath, and closes the key in finally. A Win32Exception from the open or the
   * read is logged and yields null.
   */
  fun readRegValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean = false): String? =
    try {
      val phkKey = WinReg.HKEYByReference()
      val rc = Advapi32.INSTANCE.RegOpenKeyEx(getHkey(hkey), subKey, 0,
                                              (WinNT.KEY_QUERY_VALUE or WinNT.KEY_READ or (if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY)),
                                              phkKey)
      if (rc != WinError.ERROR_SUCCESS) {
        throw Win32Exception(rc)
      }
      try {
        Advapi32Util.registryGetValue(phkKey.value, "", valueName)?.toString()
      }
      finally {
        Advapi32Util.registryCloseKey(phkKey.value)
      }
    }
    catch (t: Win32Exception) {
      Logger.warn("Unable to read registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
      null
    }

  /**
   * Creates the key chain if needed, then sets a string value. Failures are only logged.
   */
  fun writeRegValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
    val branch = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
    try {
      Advapi32Util.registryCreateKey(getHkey(hkey), subKey, branch)
      Advapi32Util.registrySetStringValue(getHkey(hkey), subKey, valueName, value, branch)
    }
    catch (t: Win32Exception) {
      Logger.warn("Unable to write registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
    }
  }

  /**
   * Same as the string overload, but stores a DWORD.
   */
  fun writeRegValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: Int, wow6432: Boolean = false) {
    val branch = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
    try {
      Advapi32Util.registryCreateKey(getHkey(hkey), subKey, branch)
      Advapi32Util.registrySetIntValue(getHkey(hkey), subKey, valueName, value, branch)
    }
    catch (t: Win32Exception) {
      Logger.warn("Unable to write registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
    }
  }

  /**
   * Depth-first: child keys are removed first, then this key's values, then the key itself. The
   * key delete call removes only a key that has no child keys.
   */
  fun deleteRegKeyRecursively(hKey: Win32Registry.Hive, subKey: String) {
    listRegKeys(hKey, subKey).forEach { deleteRegKeyRecursively(hKey, "$subKey\\$it") }
    listRegValues(hKey, subKey).forEach { deleteRegValue(hKey, subKey, it) }
    deleteRegKey(hKey, subKey)
  }

  fun deleteRegKey(hkey: Win32Registry.Hive, subKey: String) {
    try {
      Advapi32Util.registryDeleteKey(getHkey(hkey), subKey)
    }
    catch (t: Win32Exception) {
      Logger.warn("Unable to delete registry key $hkey\\$subKey: ${t.message}")
    }
  }

  fun deleteRegValue(hkey: Win32Registry.Hive, subKey: String, valueName: String) {
    try {
      Advapi32Util.registryDeleteValue(getHkey(hkey), subKey, valueName)
    }
    catch (t: Win32Exception) {
      Logger.warn("Unable to delete registry key ${getHkey(hkey)}\\$subKey valueName '$valueName': ${t.message}")
    }
  }

  /**
   * A missing key is logged at info level, while other failures are warnings. Both return an empty
   * list.
   */
  fun listRegKeys(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean = false): List<String> =
    try {
      Advapi32Util.registryGetKeys(getHkey(hkey), subKey, if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).toList()
    }
    catch (t: Win32Exception) {
      if (t.errorCode == WinError.ERROR_FILE_NOT_FOUND) {
        Logger.info("Unable to list registry keys at $hkey\\$subKey, the key is missing")
      }
      else {
        Logger.warn("Unable to list registry keys at $hkey\\$subKey: ${t.message}")
      }
      listOf()
    }

  fun listRegValues(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean = false): List<String> =
    try {
      Advapi32Util.registryGetValues(getHkey(hkey), subKey, if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).keys.toList()
    }
    catch (t: Win32Exception) {
      Logger.warn("Unable to list registry values at $hkey\\$subKey: ${t.message}")
      listOf()
    }

  /**
   * Reads at most 1024 pids. The third array receives the byte count, which is not used. Slots
   * past the real count stay 0 and are walked too; they drop out when OpenProcess returns null or
   * no name is read.
   */
  override fun listProcesses(): List<Pair<Pid, Path>> {
    if (!OS.isWindows()) return emptyList()

    val maxProcesses = 1024
    val elementSize = Int.SIZE_BYTES
    val pProcessIds = IntArray(maxProcesses)
    val dummyList = IntArray(maxProcesses)
    val psapi = Win32Psapi.INSTANCE ?: return emptyList()
    if (psapi.EnumProcesses(pProcessIds, maxProcesses * elementSize, dummyList)) {
      val k32 = Kernel32.INSTANCE
      return pProcessIds.toList().mapNotNull { pid ->
        val handle = k32.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ, false, pid) ?: return@mapNotNull null
        // Room for 256 characters. When no name is written, the zero-filled buffer converts to an
        // empty string and the entry is skipped.
        val filename = CharArray(256)
        val size = IntByReference(filename.size)
        k32.QueryFullProcessImageName(handle, 0, filename, size)
        k32.CloseHandle(handle)
        val text = Native.toString(filename)
        if (text.isEmpty()) return@mapNotNull null
        Pid(pid.toLong()) to text.toPath()
      }.distinctBy { it.second }
    }
    return emptyList()
  }

  /**
   * Walks top-level windows and matches each owner's pid against the given pid, which is cut to
   * Int. The callback returns false to stop at the first visible match.
   */
  fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean {
    var hasVisibleWindow = false

    User32.INSTANCE.EnumWindows({ hWnd, _data ->
      val windowPid = IntByReference()
      User32.INSTANCE.GetWindowThreadProcessId(hWnd, windowPid)

      if (pid.toInt() == windowPid.value && User32.INSTANCE.IsWindowVisible(hWnd)) {
        hasVisibleWindow = true
        // Stop enumeration when we find a visible window
        false
      }
      else {
        // Continue enumeration
        true
      }
    }, null)

    return hasVisibleWindow
  }
  /**
   * Fetches a 256x256 shell icon through the JDK's internal ShellFolder API. It paints the icon
   * into an ARGB image with the Src composite, so alpha is copied rather than blended, then
   * encodes the image as PNG. Any Throwable gives null.
   */
  fun extractIcon(executablePath: File): ImageData? =
    try {
      // Get the icon from the executable path
      val icon = ShellFolder.getShellFolder(executablePath).getIcon(256, 256)
      val image = ImageIcon(icon)
      val bufferedImage = BufferedImage(image.iconWidth, image.iconHeight, BufferedImage.TYPE_INT_ARGB)
      val graphics = bufferedImage.createGraphics()
      graphics.composite = AlphaComposite.Src
      image.paintIcon(null, graphics, 0, 0)
      graphics.dispose()
      val stream = ByteArrayOutputStream()
      ImageIO.write(bufferedImage, "png", stream)
      val imageByteArray = stream.toByteArray()
      ImageData(imageByteArray, ImageType.PNG)

    }
    catch (t: Throwable) {
      Logger.error(t, "Cannot read icon from $executablePath")
      null
    }

  /**
   * Writes under HKCU\Software\Classes\<scheme> the default description, the URL Protocol value
   * and the open command. The raw strings keep their inner quotes, so the description is stored
   * wrapped in double quotes. The command is the quoted application path followed by "%1". Returns
   * true even when writes fail, since those are only logged.
   */
  fun registerProtocolHandler(urlScheme: String, applicationPath: Path): Boolean {
    writeRegValue(Hive.HKCU, "Software\\Classes\\$urlScheme", "", """"URL: $urlScheme Protocol"""")
    writeRegValue(Hive.HKCU, "Software\\Classes\\$urlScheme", "URL Protocol", """""""")
    writeRegValue(Hive.HKCU, "Software\\Classes\\$urlScheme\\shell\\open\\command", "",
                  "${convertArgListToString(listOf(applicationPath.toString()))} \"%1\"")
    return true
  }

  /**
   * Removes the whole scheme key tree. The result is always true.
   */
  fun unregisterProtocolHandler(urlScheme: String): Boolean {
    deleteRegKeyRecursively(Hive.HKCU, "Software\\Classes\\$urlScheme")
    return true
  }

  fun isUnrestrictedConnection(): Boolean {
    // Non-Windows systems are treated as unrestricted.
    if (!OS.isWindows()) return true
    return NativeInteropWin32.INSTANCE.isUnrestrictedConnection()
  }

  fun openExplorerAndSelect(filename: String): Boolean = if (OS.isWindows()) NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(filename)) else false

  /**
   * Replaces all attributes, such as read-only or hidden, with FILE_ATTRIBUTE_NORMAL on the
   * canonical path. A failure is only logged.
   */
  fun setFileAttributesNormal(file: File) {
    assertNotMainThread("java.io.File.canonicalPath")
    val res = Kernel32.INSTANCE.SetFileAttributes(file.canonicalPath, WinDef.DWORD(WinNT.FILE_ATTRIBUTE_NORMAL.toLong()))
    if (!res) {
      Logger.error("Failed to set attributes to NORMAL for $file: ${Kernel32Util.getLastErrorMessage()}")
    }
  }
}
