package com.jetbrains.toolbox.interop.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

internal class ProcessOutputDecoder(
    charset: Charset,
    private val outputBuff: CharBuffer,
    private val callback: (String) -> Unit
){
    /**
     * Malformed or unmappable bytes are replaced with "?" instead of raising an error, so bad
     * process output never stops decoding.
     */
    private val decoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("?")
    }

    /**
     * Decode as much as possible of passed buffer & pass complete lines via [callback]
     * The [buff] caller's source buffer must be in write state; it is flipped for reading here.
     * When this method returns, [buff] will be in write state even if its data was not fully consumed
     */
    fun decode(buff: ByteBuffer) = buff.flipped { decoder.decode(it, outputBuff, false) }
        .also {
            outputBuff.flipped { out ->
                val end = (out as CharSequence).lastIndexOfAny(charArrayOf('\r', '\n'))
                if (end > 0) {
                    callback(out.subSequence(0, end + 1).toString())
                    out.position(end + 1)
                }
            }
        }.run {
            // keep buffers in a state they don't cause an overflow immediately in decoder&charbuffer
            if (buff.remaining() < buff.capacity() * 2 / 3) force()
            // If either buffer has under two-thirds of its capacity free (for example under 682 of
            // 1024), pending text is emitted without waiting for a terminator.
            if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3) force()
        }

    /**
     * Drain [outputBuff], ignoring any potential line terminators
     */
    fun force() {
        outputBuff.flipped { out ->
            val str = out.toString()
            if (str.isNotEmpty()) callback(out.toString())
        }
        outputBuff.clear()
    }

    /**
     * Call this once at the end of all reading to correctly handle malformed sequences at end of [buff]
     * [buff] left in write state
     */
    fun end(buff: ByteBuffer) {
        // Passing true and then flushing makes a trailing incomplete sequence come out as "?"
        // before the final drain.
        buff.flipped { decoder.decode(it, outputBuff, true) }
            .also { decoder.flush(outputBuff) }
        force()
    }

    /**
     * The buffer is compacted in finally, so it returns to write state with unconsumed data moved
     * to the front, even if the block throws.
     */
    private inline fun <R> ByteBuffer.flipped(block: (buff: ByteBuffer) -> R): R {
        flip()
        try {
            return block(this)
        } finally {
            compact()
        }
    }

    private inline fun <R> CharBuffer.flipped(block: (buff: CharBuffer) -> R): R {
        flip()
        try {
            return block(this)
        } finally {
            compact()
        }
    }
}
