/*
 * Accepts a file only when every checksum with a recognised algorithm matches and at least one
 * such checksum exists. The JvmName places the function in the VerificationStateWorkerKt class for
 * Java callers.
 */
@file:JvmName("VerificationStateWorkerKt")

package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.SHA256
import com.jetbrains.toolbox.common.security.SHA512
import com.jetbrains.toolbox.common.security.computeDigest
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.tools.model.ChannelEvent

import java.util.Locale

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

fun verifyChecksums(fileSystem: FileSystem, file: Path, checksums: List<RemoteChecksum>): ChannelEvent {
    var checked = false
    // Algorithm names match case-insensitively, so "SHA-256" selects SHA256. Unrecognised names
    // are skipped with a warning rather than failing the check.
    checksums.forEach { checksum ->
        val digest = when (checksum.alg.lowercase(Locale.ROOT)) {
            "sha-256" -> SHA256
            "sha-512" -> SHA512
            else -> null.also { Logger.warn("Hash ${checksum.alg} is not supported") }
        }

        if (digest != null) {
            val actualChecksum = try {
                digest.computeDigest(fileSystem, file).toHex()
            } catch (e: Exception) {
                Logger.error(e, "Cannot compute checksum for $file")
                // Because forEach is inline, these returns leave verifyChecksums itself, and later
                // checksums are not examined.
                return ChannelEvent.VerificationFailed
            }
            if (!checksum.value.equals(actualChecksum, ignoreCase = true)) {
                Logger.error("Wrong checksum for $file expect ${checksum.value} got $actualChecksum")
                return ChannelEvent.VerificationFailed
            } else {
                Logger.info("Correct checksum for $file (${checksum.value})")
                checked = true
            }
        }
    }

    // For example, a list holding only an "md5" entry leaves checked false and fails, and so does
    // an empty list.
    if (!checked) {
        Logger.error("No supported checksums provided for the package")
        return ChannelEvent.VerificationFailed
    }

    return ChannelEvent.VerificationSuccessful
}
