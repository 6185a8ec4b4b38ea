package com.jetbrains.toolbox.interop

import okio.Path

/**
 * Provides access to the Windows registry.
 */
interface Win32Registry {
  /**
   * Represents a registry hive, including application-specific registry hives
   * loaded with RegLoadAppKey.
   */
  sealed interface Hive {
    /**
     * HKLM and HKCU name predefined root keys, so they need no handle and are never closed.
     */
    data object HKLM : Hive
    data object HKCU : Hive
    /**
     * hkey holds the raw native handle as a Long, as produced by loadAppKey. It must be passed to
     * closeKey exactly once and not used afterwards. Being a data class, two AppKeys with the same
     * handle compare equal, so equality says nothing about which load produced them.
     */
    data class AppKey(val hkey: Long): Hive
  }

  /**
   * Retrieves the data for the specified value name associated with an open registry.
   *
   * @param hKey the handle to an open registry key
   * @param wow6432 if set to true, use Wow6432Node
   * @return the data associated with the specified value name. If the value name does not exist in the registry, [null] is returned
   */
  fun readValue(hKey: Hive, lpSubKey: String, lpValueName: String, wow6432: Boolean = false): String?

  /**
   * Sets the data for the specified value name associated to an open registry.
   *
   * @param hKey the handle to an open registry key
   */
  fun writeValue(hKey: Hive, lpSubKey: String, lpValueName: String, data: String, wow6432: Boolean = false)

  /**
   * Sets the data for the specified value name associated to an open registry.
   *
   * @param hKey the handle to an open registry key
   */
  fun writeValue(hKey: Hive, lpSubKey: String, lpValueName: String, data: Int, wow6432: Boolean = false)

  /**
   * Recursively deletes the key.
   *
   * @param hKey the handle to an open registry key
   */
  fun deleteKeyRecursively(hKey: Hive, keyName: String)

  /**
   * Deletes the key.
   *
   * @param hKey the handle to an open registry key
   */
  fun deleteKey(hKey: Hive, keyName: String)

  /**
   * Deletes the value.
   *
   * @param hKey the handle to an open registry key
   */
  fun deleteValue(hKey: Hive, lpSubKey: String, lpValueName: String)

  /**
   * Lists the subkeys of a given registry key.
   *
   * @param hKey the handle to an open registry key
   */
  fun listKeys(hKey: Hive, lpSubKey: String, wow6432: Boolean = false): List<String>

  /**
   * Lists the values names of a given registry key.
   *
   * @param hKey the handle to an open registry key
   */
  fun listValues(hKey: Hive, lpSubKey: String, wow6432: Boolean = false): List<String>

  /**
   * Loads the specified registry hive as an application-specific registry hive.
   * Application-specific registry hives are mounted under a specified registry key and can be accessed only using
   * the returned handle.
   *
   * @param file the path to an offline registry hive file, which is to be loaded
   */
  fun loadAppKey(file: Path): Hive.AppKey?

  /**
   * Closes a handle to the specified registry key.
   *
   * @param hKey the handle to an open registry key
   */
  fun closeKey(hKey: Hive.AppKey)
}
