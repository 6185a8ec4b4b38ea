// Stand-in for the keychain library com.jetbrains.keychain (not served by any registry here): the OS
// keychains are not reachable from it, so secrets are kept in a file under the data folder that only
// the user may read.
package com.jetbrains.keychain

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

interface KeychainBackend {
  val name: String
  val isAvailable: Boolean
  fun getPassword(service: String, key: String): String?
  fun setPassword(service: String, key: String, secret: String)
}

/** Keeps secrets in [file], a JSON map from service to key to secret. */
class FileKeychainBackend(private val file: File) : KeychainBackend {
  override val name: String = "Fallback"
  override val isAvailable: Boolean get() = file.parentFile.let { it.isDirectory || it.mkdirs() }
  private val serializer = MapSerializer(String.serializer(), MapSerializer(String.serializer(), String.serializer()))

  private fun read(): Map<String, Map<String, String>> =
    if (file.isFile) Json.decodeFromString(serializer, file.readText()) else emptyMap()

  @Synchronized
  override fun getPassword(service: String, key: String): String? = read()[service]?.get(key)

  @Synchronized
  override fun setPassword(service: String, key: String, secret: String) {
    val all = read().toMutableMap()
    all[service] = all[service].orEmpty() + (key to secret)
    file.parentFile.mkdirs()
    val temp = File(file.parentFile, file.name + ".tmp")
    temp.writeText("")
    runCatching { Files.setPosixFilePermissions(temp.toPath(), PosixFilePermissions.fromString("rw-------")) }
    temp.writeText(Json.encodeToString(serializer, all))
    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }
}

/** The backend to use: [preferredKeychain] when it names an available one, else the first available. */
fun selectBackend(toolboxDataDir: File, preferredKeychain: String?): KeychainBackend {
  val backends = listOf<KeychainBackend>(FileKeychainBackend(File(toolboxDataDir, "keychain.json")))
  return backends.firstOrNull { it.name == preferredKeychain && it.isAvailable }
         ?: backends.firstOrNull { it.isAvailable } ?: backends.last()
}
