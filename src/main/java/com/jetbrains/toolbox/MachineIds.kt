package com.jetbrains.toolbox

import com.jetbrains.toolbox.intellij.JavaPreferences
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.Path
import kotlin.io.path.isReadable
import kotlin.io.path.readText

/**
 * The ids sent with feed requests (`uuid=`, `mid=`) and usage statistics: random UUIDs kept in the
 * user's Java preferences (node jetbrains/toolbox), made on first use and the same on every start.
 */
private const val ID_NODE = "toolbox"

private fun storedId(key: String): String =
  JavaPreferences.read(ID_NODE, key) ?: UUID.randomUUID().toString().also { JavaPreferences.write(ID_NODE, key, it) }

fun userIdOnMachine(): String = storedId("user_id_on_machine")

fun deviceId(): String = storedId("device_id")

/**
 * The machine's own id where the system has one (/etc/machine-id on Linux), hashed so that the raw
 * id never leaves the machine; otherwise a stored random id.
 */
fun machineId(): String {
  val systemId = Path("/etc/machine-id").takeIf { it.isReadable() }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
    ?: return storedId("machine_id")
  return MessageDigest.getInstance("SHA-256").digest(systemId.toByteArray()).joinToString("") { "%02x".format(it) }
}
