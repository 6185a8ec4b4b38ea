package com.jetbrains.toolbox.intellij

import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Updates the early access registry file located under `<configDirectory>/early-access-registry.txt`.
 * The file contains key-value pairs, each key and each value on its own line.
 *
 * @param fileSystem the file system object used for read/write operations
 * @param configDirectory the IDE `config` directory
 * @param update a lambda function that receives the current map of flags and provides an opportunity
 * for the caller to alter it
 */
public fun updateIntelliJEarlyAccessRegistry(
    fileSystem: FileSystem,
    configDirectory: Path,
    update: (MutableMap<String, String>) -> Unit,
) {
    val earlyAccessRegistry = configDirectory / "early-access-registry.txt"
    val registry = buildMap {
        if (fileSystem.exists(earlyAccessRegistry)) {
            fileSystem.read(earlyAccessRegistry) {
                // Lines are read in pairs. A final key with no value line maps to an empty string,
                // and a repeated key keeps its last value.
                while (!exhausted()) {
                    val key = readUtf8Line()
                    val value = readUtf8Line()

                    key?.let {
                        put(key, value.orEmpty())
                    }
                }
            }
        }
    }.toMutableMap()

    update(registry)

    val tmpFile = configDirectory / "early-access-registry_tmp.txt"

    fileSystem.write(tmpFile) {
        // Keys and values must not contain line breaks, or the pairs fall out of step when read
        // back.
        for ((key, value) in registry) {
            writeUtf8("$key\n")
            writeUtf8("$value\n")
        }
    }

    // The file is written to a temporary file first and then moved into place, so the registry is
    // replaced in one step rather than left half-written.
    fileSystem.atomicMove(tmpFile, earlyAccessRegistry)
}
