package com.jetbrains.toolbox.common.security

import com.jetbrains.toolbox.common.extensions.toHex
import java.security.MessageDigest
import java.util.Base64
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Every use of SHA256 or SHA512 gets its own digest, so concurrent or nested hashes don't share
 * state.
 */
val SHA256 by CloningMessageDigest("SHA-256")
val SHA512 by CloningMessageDigest("SHA-512")

fun sha256(data: ByteArray): ByteArray = SHA256.digest(data)

/**
 * @return the SHA-256 hash of the bytes read from the [file]
 */
fun FileSystem.sha256(file: Path) = SHA256.computeDigest(this, file)

/**
 * @return the SHA-512 hash of the bytes read from the [file]
 */
fun FileSystem.sha512(file: Path) = SHA512.computeDigest(this, file)

fun MessageDigest.computeDigest(fileSystem: FileSystem, file: Path): ByteArray {
    // The 1 MiB buffer is reused. Only the first `read` bytes of each pass are fed to the digest.
    val buffer = ByteArray(1024 * 1024)

    fileSystem.source(file).buffer().use { source ->
        while (true) {
            val read = source.read(buffer)
            // End of file gives -1; 0 also ends the loop.
            if (read <= 0) break

            update(buffer, 0, read)
        }
    }

    return digest()
}

fun String.sha256base64(): String {
    // URL-safe Base64 alphabet, with padding.
    return Base64.getUrlEncoder().encodeToString(sha256(this.toByteArray()))
}

fun fingerprint(bytes: ByteArray): String {
    return bytes.toHex(" ", true)
}
