package com.jetbrains.toolbox.interop

import okio.Path

/**
 * Selects what happens to one output stream, stdout or stderr, of a child process.
 */
sealed interface ProcessOutputHandler {

    /**
     * Redirects output to given file
     */
    data class RedirectToFile(val file: Path) : ProcessOutputHandler

    /**
     * Discards all output
     */
    data object Discard : ProcessOutputHandler

    /**
     * Line-by-line reader
     */
    fun interface ReadLineByLine : ProcessOutputHandler {
        fun read(line: String)
    }
}
