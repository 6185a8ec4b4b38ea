/*
 * Exposes an okio FileHandle as a read-only NIO SeekableByteChannel. All reads go through one
 * buffered source that starts at offset 0. Position queries and seeks go through the handle
 * against that source, so bytes that are buffered but not yet read are taken into account.
 */
package com.jetbrains.toolbox.common.io

import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel

import okio.FileHandle
import okio.buffer

fun FileHandle.toSeekableByteChannel(): SeekableByteChannel {
    val handle = this
    return object : SeekableByteChannel {

        private val source = handle.source(0).buffer()

        private var closed = false

        override fun close() {
            closed = true
            source.close()
            handle.close()
        }

        override fun isOpen() = !closed

        override fun read(dst: ByteBuffer) = source.read(dst)

        override fun write(src: ByteBuffer): Int = throw NotImplementedError()

        override fun position(): Long = handle.position(source)

        override fun position(newPosition: Long): SeekableByteChannel {
            handle.reposition(source, newPosition)
            return this
        }

        override fun size() = handle.size()

        /**
         * This changes the size of the underlying file through the handle, not only what the
         * channel shows.
         */
        override fun truncate(size: Long): SeekableByteChannel {
            handle.resize(size)
            return this
        }
    }
}
