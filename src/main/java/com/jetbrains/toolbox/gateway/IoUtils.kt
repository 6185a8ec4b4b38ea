package com.jetbrains.toolbox.gateway

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow

/**
 * Reads the stream line-by-line and sends them to the [Channel].
 * The stream must be **UTF-8 encoded**.
 */
fun CoroutineScope.readStreamByLine(inputStream: InputStream): ReceiveChannel<String> {
    val channel = Channel<String>()
    launch(Dispatchers.IO) {
        try {
            inputStream.bufferedReader().use { reader ->
                reader.lineSequence().forEach { channel.send(it) }
            }
        } finally {
            // Closing in finally ends the receiver's iteration even when reading fails or is
            // cancelled.
            channel.close()
        }
    }

    return channel
}

/**
 * Reads the stream line-by-line and sends them to the [Channel].
 */
fun CoroutineScope.readStreamByLine(stream: Flow<String>): ReceiveChannel<String> {
    val channel = Channel<String>()
    launch(Dispatchers.IO) {
        try {
            stream.collect { channel.send(it) }
        } finally {
            channel.close()
        }
    }

    return channel
}

/**
 * A lead byte's high bits give the sequence length, e.g. 0xE2 (1110xxxx) gives 3. Continuation
 * bytes (10xxxxxx) and 0xF8 and above give 1, so they go to the decoder alone.
 */
fun numberOfUtf8Bytes(firstByte: Int): Int {
    return when {
        firstByte and 0x80 == 0x00 -> 1
        firstByte and 0xE0 == 0xC0 -> 2
        firstByte and 0xF0 == 0xE0 -> 3
        firstByte and 0xF8 == 0xF0 -> 4
        else -> 1
    }
}

/**
 * Reads [InputStream] line-by-line as [String].
 * Each line will be passed to the [block].
 *
 * The stream must be UTF-8 encoded. If an invalid character is found, then its bytes
 * are appended to the line as individual chars.
 */
suspend inline fun InputStream.forEachLine(block: (String) -> Unit) {
    val current = StringBuilder()
    var stopSignal = false

    val newLineInt = '\n'.code
    while (!stopSignal) {
        // runInterruptible lets coroutine cancellation interrupt this blocking read.
        val int = runInterruptible { read() }
        if (int < 0) break

        if (int == newLineInt) {
            // Dropping the trailing '\r' makes CRLF lines match LF lines.
            block(current.toString().trimEnd('\r'))
            current.clear()
        } else {
            val neededBytes = numberOfUtf8Bytes(int)

            val array = ByteArray(neededBytes)
            array[0] = int.toByte()

            for (i in 1 until neededBytes) {
                val arrInt = runInterruptible { read() }

                // End of stream before the character was complete
                if (arrInt < 0) {
                    // A sequence cut short by end of stream keeps its bytes as single chars, then
                    // reading stops.
                    repeat(i) {
                        current.append(Char(array[it].toUByte().toInt()))
                    }
                    stopSignal = true
                    break
                } else {
                    array[i] = arrInt.toByte()
                }
            }

            if (!stopSignal) {
                // Try to parse an UTF-8 character
                val decoder = Charset.forName("UTF-8").newDecoder()
                try {
                    val result = decoder.decode(ByteBuffer.wrap(array))
                    current.append(result)
                } catch (ex: CharacterCodingException) {
                    // Undecodable bytes become one char each with the same numeric value, so no
                    // input byte is dropped.
                    array.forEach { current.append(Char(it.toUByte().toInt())) }
                }
            }
        }
    }

    // A last line with no final newline is still delivered.
    if (current.isNotEmpty()) {
        block(current.toString())
        current.clear()
    }
}
