/*
 * Registers by building a manifest with the given creator and writing it as pretty-printed JSON to
 * the manifest path. Deregisters by deleting that file.
 */
package com.jetbrains.toolbox.extension.registration.strategy

import com.jetbrains.toolbox.extension.manifest.creator.ManifestCreator
import com.jetbrains.toolbox.extension.manifest.model.Manifest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class CreateFileStrategy<T : Manifest>(
    private val manifestCreator: ManifestCreator<T>,
    private val fileSystem: FileSystem
) : RegistrationStrategy {

    /**
     * encodeDefaults makes properties still at their default values appear in the file rather than
     * being dropped.
     */
    private val json = Json {
        encodeDefaults = true
        prettyPrint = true
    }

    override fun onRegister(manifestFile: Path) {
        Logger.debug("Writing manifest to '$manifestFile'")

        val manifest = manifestCreator.createManifest()

        // A path with no parent skips this step; otherwise missing directories must exist before
        // sink opens the file.
        manifestFile.parent?.let(fileSystem::createDirectories)
        // use closes the buffered sink, which flushes the encoded JSON to the file.
        fileSystem.sink(manifestFile).buffer().use { json.encodeToBufferedSink(manifestCreator.serializer, manifest, it) }
    }

    override fun onDeregister(manifestFile: Path) {
        Logger.debug("Removing manifest file '$manifestFile'")

        fileSystem.delete(manifestFile)
    }

}
