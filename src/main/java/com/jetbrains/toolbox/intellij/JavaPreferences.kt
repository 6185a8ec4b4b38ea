/*
 * Stores, reads and removes string values in the Java user preferences tree under a fixed root
 * node, with each dotted path mapped to nested lowercase child nodes. Encoded writes XOR every
 * byte of the value with a repeating key, Base64-encode the result and store the text under one
 * fixed path. write swallows any exception, while remove and read let failures propagate to the
 * caller.
 */
package com.jetbrains.toolbox.intellij

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences
import kotlin.experimental.xor

object JavaPreferences {
  val userIdKeyName = buildString {
    append("user")
    append("id")
  }

  val idTokenKeyName = buildString {
    append("id")
    append("to")
    append("k")
    append("en")
  }

  // Preferences path that the encoded values are stored under
  private val path = sequenceOf("j", "e", "t", "pr", "o", "file").flatMap { it.asSequence() }.joinToString(separator = "")
  // XOR key applied to encoded values before Base64 encoding
  private val bytes = sequenceOf("T", "he", " ", "Dri", "ve", " ", "to", " ", "Develop", ".").flatMap { it.toByteArray().asSequence() }

  fun removeEncodedJavaPreference(key: String?) {
    remove(path, key)
  }

  fun writeEncodedJavaPreference(key: String?, value: String) {
    val x = value.toByteArray()

    for (i in x.indices) {
      // Byte i is paired with key byte i modulo the key length, so the key wraps around for values
      // longer than itself; bytes is a lazy sequence, so count and elementAt re-walk it on every
      // pass.
      x[i] = x[i].xor(bytes.elementAt(i % bytes.count()))
    }

    val b64 = Base64.getEncoder().encode(x)
    write(path, key, String(b64))
  }

  fun remove(path: String, key: String?) {
    val node = node(path)
    node.remove(key)
    // flush pushes the removal to the backing store at once, not at some later sync.
    node.flush()
  }

  fun write(path: String, key: String?, value: String?) {
    try {
      val node = node(path)
      node.put(key, value)
      node.flush()
    } catch (e: Exception) {
    }
  }

  fun read(path: String, key: String): String? {
    val node = node(path)
    return node.get(key, null)
  }

  /**
   * Each dot-separated token becomes a nested child, lowercased with the root locale so the name
   * does not vary with the default locale; an empty path yields the root node itself.
   */
  private fun node(path: String): Preferences {
    var prefs: Preferences? = Preferences.userRoot().node("jetbrains")

    val tokenizer = StringTokenizer(path, ".")
    while (tokenizer.hasMoreTokens()) {
      val part = tokenizer.nextToken()
      prefs = prefs!!.node(part.lowercase(Locale.ROOT))
    }

    return prefs!!
  }
}
