package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.coroutines.flow.FinishMarkedSharedFlow
import java.io.InputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * Repeatable flow from InputStream
 * that reads text line by line and converts these lines into kotlin flow
 */
class InputStreamRepeatableFlow(id: String, private val inputStream: InputStream) {

    // buffer 50 items
    private val internalFlow = FinishMarkedSharedFlow<String>(50)

    // start the processing thread
    private val thread = thread(name = "input stream reader $id", isDaemon = true, start = true) {
        Logger.info("id $id: starting listening for input")
        try {
            // useLines closes the reader, and so the input stream, once iteration ends or throws.
            return@thread inputStream.bufferedReader().useLines {
                // runBlocking lets this plain thread call the suspending onNext, so reading pauses
                // until each line is accepted.
                it.forEach { line -> runBlocking { internalFlow.onNext(line) } }
            }
        } finally {
            // In finally so collectors always get the finish mark, even when reading throws.
            runBlocking { internalFlow.onFinish() }
            Logger.info("id $id: finishing listening for input")
        }
    }

    /**
     * The flow that holds the results of reading the input stream
     */
    val flow: Flow<String> get() = internalFlow.flow

    companion object
}
