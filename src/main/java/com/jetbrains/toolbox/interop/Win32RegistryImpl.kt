/*
 * Implements Win32Registry by forwarding most calls unchanged to Win32Integration, and loads and
 * closes application-specific hives directly through JNA's Advapi32. An AppKey holds the native
 * handle as a raw Long, so loadAppKey and closeKey convert between that number and a JNA HKEY. A
 * handle from loadAppKey is released only through closeKey.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import okio.Path
import org.tinylog.kotlin.Logger

class Win32RegistryImpl : Win32Registry {
  override fun readValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): String? {
    return Win32Integration.readRegValue(hkey, subKey, valueName, wow6432)
  }

  override fun writeValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: String, wow6432: Boolean) {
    Win32Integration.writeRegValue(hkey, subKey, valueName, value, wow6432)
  }

  /**
   * This overload takes an Int value, while the one above takes a String; the two differ only in
   * the type of data written.
   */
  override fun writeValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: Int, wow6432: Boolean) {
    Win32Integration.writeRegValue(hkey, subKey, valueName, value, wow6432)
  }

  override fun deleteKeyRecursively(hKey: Win32Registry.Hive, subKey: String) {
    Win32Integration.deleteRegKeyRecursively(hKey, subKey)
  }

  override fun deleteKey(hkey: Win32Registry.Hive, subKey: String) {
    Win32Integration.deleteRegKey(hkey, subKey)
  }

  override fun deleteValue(hkey: Win32Registry.Hive, subKey: String, valueName: String) {
    Win32Integration.deleteRegValue(hkey, subKey, valueName)
  }

  override fun listKeys(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> {
    return Win32Integration.listRegKeys(hkey, subKey, wow6432)
  }

  override fun listValues(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> {
    return Win32Integration.listRegValues(hkey, subKey, wow6432)
  }

  override fun loadAppKey(file: Path): Win32Registry.Hive.AppKey? {
    val hKeyRef = WinReg.HKEYByReference()
    // Opens the hive with read access only and no options; RegLoadAppKey returns a Win32 error
    // code, where zero means success.
    val result = Advapi32.INSTANCE.RegLoadAppKey(file.toString(), hKeyRef, WinNT.KEY_READ, 0, 0)
    // The native handle's address is stored as a Long; on any non-zero code the error value is not
    // kept and null is returned.
    return if (result == 0) Win32Registry.Hive.AppKey(Pointer.nativeValue(hKeyRef.value.pointer)) else null
  }

  override fun closeKey(hkey: Win32Registry.Hive.AppKey) {
    // Rebuilds an HKEY from the stored address with Pointer.createConstant; a non-zero result is
    // only logged, never thrown.
    val result = Advapi32.INSTANCE.RegCloseKey(WinReg.HKEY(Pointer.createConstant(hkey.hkey)))
    if (result != 0) {
      Logger.error("Failed to close private registry app key: $result")
    }
  }
}
