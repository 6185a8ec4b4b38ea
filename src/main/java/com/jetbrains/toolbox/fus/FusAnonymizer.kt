/*
 * Anonymizes field values by hashing them with SHA-256 over a per-user salt, caching each result.
 * On first use, the salt is read from user preferences, or generated randomly and stored there, so
 * the same value hashes the same across runs.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.toolbox.common.extensions.toHex
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.prefs.Preferences
import org.tinylog.kotlin.Logger

/**
 * Used to anonymize values for fields in event logs.
 * Field values are hashed with a salted sha256.
 */
object FusAnonymizer {

  private val salt: ByteArray by lazy { getOrGenerateSaltFromPrefs() }

  private fun getOrGenerateSaltFromPrefs(): ByteArray {
    val prefs = Preferences.userRoot().node("jetbrains")
    val saltKey = "feature_usage_event_log_salt_tba"
    var salt = prefs.getByteArray(saltKey, null)

    if (salt == null) {
      salt = ByteArray(32)
      SecureRandom().nextBytes(salt)
      prefs.putByteArray(saltKey, salt)

      Logger.info("Generating new salt for FUS")
    }

    return salt
  }

  private fun hashSha256(salt: ByteArray, data: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    md.update(salt)
    md.update(data.toByteArray())

    return md.digest().toHex()
  }

  private val anonymizedCache = ConcurrentHashMap<String, String>()

  fun anonymize(data: String): String {
    // Blank input, including the empty string, is returned unchanged rather than hashed.
    if (data.isBlank()) return data
    // Each distinct value is hashed once, and the cache is never cleared.
    return anonymizedCache.computeIfAbsent(data) {
      hashSha256(salt, it)
    }
  }
}
