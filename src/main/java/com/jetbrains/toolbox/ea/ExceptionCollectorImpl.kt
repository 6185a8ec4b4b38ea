/*
 * Keeps a bounded list of captured exceptions, oldest first, in a MutableStateFlow so observers
 * see each change.
 */
package com.jetbrains.toolbox.ea

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ExceptionCollectorImpl(private val exceptionLimit: Int = 100) : ExceptionCollector {

    override val exceptions = MutableStateFlow<List<ExceptionData>>(emptyList())

    override fun log(t: Throwable) {
        exceptions.update {
            val unprocessed = it.size
            // With the default limit of 100 and 100 stored entries, take(1) logs the single oldest
            // entry, which takeLast(99) below drops before the new one is appended, leaving 100
            // entries.
            if (unprocessed >= exceptionLimit) {
                Logger.warn("There are $unprocessed exceptions")
                for (e in it.take(unprocessed - exceptionLimit + 1)) {
                    Logger.warn("Dropping ${e.className}: ${e.message}")
                }
            }
            // keep only the most recent entries so the new one fits into the limit
            val existing = it.takeLast(exceptionLimit - 1)
            existing + ExceptionData(t)
        }
    }
}
