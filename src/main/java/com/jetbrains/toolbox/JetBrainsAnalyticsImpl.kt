package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.FusEnums
import java.util.Locale

/**
 * Exhaustive over OS.Type, so adding a platform breaks compilation here until it is mapped.
 */
val OSforStatistics = when (OS.type) {
    OS.Type.Linux -> "Linux"
    OS.Type.Mac -> "Mac OS X"
    OS.Type.Windows -> "Windows"
}

private val OSFlavorForStatistics = when (OS.type) {
    // Locale.ROOT keeps casing locale-independent, e.g. id "Ubuntu" gives "Linux/ubuntu".
    OS.Type.Linux -> (OSforStatistics + "/" + linuxOsReleaseInfo.id.lowercase(Locale.ROOT)).trim()
    OS.Type.Mac, OS.Type.Windows -> OSforStatistics
}

private val OSVersionForStatistics = when (OS.type) {
    OS.Type.Linux -> linuxOsReleaseInfo.version.trim()
    OS.Type.Mac, OS.Type.Windows -> System.getProperty("os.version")
}

/**
 * Unrecognised backend names map to null instead of failing.
 */
fun Keychain.keychainBackend(): FusEnums.KeychainBackend? = when (backend) {
    "linux-libsecret" -> FusEnums.KeychainBackend.LibSecret
    "linux-kwallet" -> FusEnums.KeychainBackend.KWallet
    "linux-fallback" -> FusEnums.KeychainBackend.Fallback
    else -> null
}
