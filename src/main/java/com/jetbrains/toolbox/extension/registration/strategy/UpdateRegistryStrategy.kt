/*
 * Registers by storing the manifest path as a value under the configured key in the current user's
 * hive. Deregisters by removing that key.
 */
package com.jetbrains.toolbox.extension.registration.strategy

import com.jetbrains.toolbox.interop.Win32Registry
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * A strategy for creating `manifest` entries in Windows Registry.
 */
class UpdateRegistryStrategy(
    private val win32Registry: Win32Registry,
    private val key: String
) : RegistrationStrategy {

    override fun onRegister(manifestFile: Path) {
        Logger.debug("Adding manifest file to the Windows Registry: HKEY_CURRENT_USER\\$key='$manifestFile'")

        // The empty value name writes the key's default value.
        win32Registry.writeValue(Win32Registry.Hive.HKCU, key, "", manifestFile.toString())
    }

    override fun onDeregister(manifestFile: Path) {
        Logger.debug("Removing manifest from the Windows Registry: HKEY_CURRENT_USER\\$key")

        // Removes the whole key with any subkeys, not only the value written on register.
        win32Registry.deleteKeyRecursively(Win32Registry.Hive.HKCU, key)
    }

}
