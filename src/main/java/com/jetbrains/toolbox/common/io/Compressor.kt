package com.jetbrains.toolbox.common.io

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Writes an archive entry by entry.
 */
abstract class Compressor : Closeable {
    abstract fun addFile(name: String, content: ByteArray)
    abstract fun addFile(name: String, file: Path)
    protected abstract fun addStream(name: String, stream: InputStream)

    /**
     * Adds the regular files under [directory], named by their path relative to it.
     */
    fun addDirectory(directory: Path) {
        Files.walk(directory).use { paths ->
            paths.filter { Files.isRegularFile(it) }.sorted().forEach {
                addFile(directory.relativize(it).joinToString("/"), it)
            }
        }
    }

    /**
     * Copies every file entry of the zip read from [zip] into this archive under [prefix]/.
     */
    fun addAllFromZip(zip: InputStream, prefix: String) {
        val input = ZipInputStream(zip)
        while (true) {
            val entry = input.nextEntry ?: break
            if (!entry.isDirectory) addStream("$prefix/${entry.name}", input)
        }
    }

    class Zip(stream: OutputStream) : Compressor() {
        private val out = ZipOutputStream(stream)

        constructor(file: Path) : this(Files.newOutputStream(file))

        /** Sets the deflate level, 0..9. */
        fun withLevel(level: Int): Zip = apply { out.setLevel(level) }

        override fun addFile(name: String, content: ByteArray) = addStream(name, content.inputStream())

        override fun addFile(name: String, file: Path) = Files.newInputStream(file).use { addStream(name, it) }

        override fun addStream(name: String, stream: InputStream) {
            out.putNextEntry(ZipEntry(name))
            stream.copyTo(out)
            out.closeEntry()
        }

        override fun close() = out.close()
    }
}
