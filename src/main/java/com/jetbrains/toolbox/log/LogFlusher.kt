package com.jetbrains.toolbox.log

import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import java.lang.reflect.Method
import org.tinylog.Level
import org.tinylog.provider.ProviderRegistry

/**
 * Utility to force flush all log writers.
 * Uses reflection to call the writers' flush() method.
 */
internal object LogFlusher {
    /**
     * Forces flush of all configured log writers.
     * Exceptions are caught and logged.
     */
    fun forceFlush() {
        try {
            val loggingProvider = ProviderRegistry.getLoggingProvider()
            
            // The writer lookup below exists only on ToolboxLoggingProvider, so any other provider
            // just logs a warning and flushes nothing.
            if (loggingProvider !is ToolboxLoggingProvider) {
                org.tinylog.kotlin.Logger.warn("Cannot force flush logs: ToolboxLoggingProvider not available")
                return
            }
            
            // Collect writers for all levels
            val allWriters = Level.values().flatMap { level ->
                try {
                    // Use tag=0 as default
                    loggingProvider.getConfiguredWritersForDefaultTagAndErrorLevel(0, level).asIterable()
                } catch (e: Exception) {
                    // A level whose lookup fails adds no writers instead of aborting the flush for
                    // the other levels.
                    emptyList()
                }
            }.distinct()
            
            if (allWriters.isEmpty()) {
                org.tinylog.kotlin.Logger.warn("No log writers found to flush")
                return
            }
            
            // Flush each writer
            var flushedAny = false
            // Because of distinct() above, a writer shared by several levels is flushed only once.
            allWriters.forEach { writer ->
                try {
                    // A writer without any flush() in its class chain is skipped silently and does
                    // not count as flushed.
                    val flushMethod = findFlushMethod(writer.javaClass)
                    if (flushMethod != null) {
                        flushMethod.invoke(writer)
                        flushedAny = true
                    }
                } catch (e: Exception) {
                    // Log and try next writer
                    org.tinylog.kotlin.Logger.warn(e, "Failed to flush writer: ${writer.javaClass.simpleName}")
                }
            }
            
            // If no writer had a flush method, at least flush System.out/err
            // This ensures any buffered output is flushed
            if (!flushedAny) {
                System.out.flush()
                System.err.flush()
            }
        } catch (e: Exception) {
            // Failures are only logged, so forceFlush never passes an Exception to its caller.
            org.tinylog.kotlin.Logger.warn(e, "Failed to force flush logs")
        }
    }
    
    /**
     * Recursively searches for flush() method in class hierarchy
     */
    private fun findFlushMethod(clazz: Class<*>): Method? {
        return try {
            // getDeclaredMethod also finds non-public methods, hence isAccessible. Only
            // superclasses are searched, not interface default methods.
            clazz.getDeclaredMethod("flush").apply { isAccessible = true }
        } catch (e: NoSuchMethodException) {
            // If not found, check superclass
            clazz.superclass?.let { findFlushMethod(it) }
        }
    }
}
