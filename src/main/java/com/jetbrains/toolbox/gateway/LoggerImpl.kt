/*
 * Adapts the Toolbox Logger interface to tinylog's logging provider. The provider's minimum level
 * is read once at construction and turned into one flag per level. Every overload checks its
 * level's flag before doing any work. Supplier overloads go through the inline log helper, so the
 * lambda runs only when the level is enabled. String overloads call the provider directly, passing
 * no tag and no formatter.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import org.tinylog.Level
import org.tinylog.provider.ProviderRegistry

internal class LoggerImpl : Logger {

    private val provider = ProviderRegistry.getLoggingProvider()
    /**
     * These flags are computed once during construction from the provider field above, so that
     * field must stay declared first. Later changes to the configured minimum level are not picked
     * up.
     */
    private val MINIMUM_LEVEL_COVERS_TRACE = isCoveredByMinimumLevel(Level.TRACE)
    private val MINIMUM_LEVEL_COVERS_DEBUG = isCoveredByMinimumLevel(Level.DEBUG)
    private val MINIMUM_LEVEL_COVERS_INFO = isCoveredByMinimumLevel(Level.INFO)
    private val MINIMUM_LEVEL_COVERS_WARN = isCoveredByMinimumLevel(Level.WARN)
    private val MINIMUM_LEVEL_COVERS_ERROR = isCoveredByMinimumLevel(Level.ERROR)

    /**
     * tinylog orders levels by ordinal from TRACE up to ERROR, so a level is enabled when the
     * minimum is at or below it. With minimum INFO (ordinal 2), TRACE (0) and DEBUG (1) give
     * false, while INFO, WARN and ERROR give true. The null tag asks for the untagged minimum.
     */
    private fun isCoveredByMinimumLevel(level: Level): Boolean {
        return provider.getMinimumLevel(null).ordinal <= level.ordinal
    }

    /**
     * Because this helper is inline, it adds no stack frame. The depth 2 passed here therefore
     * matches the direct provider calls in the string overloads, and tinylog resolves the same
     * caller either way.
     */
    private inline fun log(level: Level, messageSupplier: () -> String, exception: Throwable? = null) {
        provider.log(2, null, level, exception, null, messageSupplier())
    }

    override fun error(exception: Throwable, message: () -> String) {
        // The message supplier is only invoked when the level is enabled
        if (MINIMUM_LEVEL_COVERS_ERROR) {
            log(Level.ERROR, message, exception)
        }
    }

    /**
     * String overloads skip the helper because the caller has already built the text, so the flag
     * only avoids the provider call.
     */
    override fun error(exception: Throwable, message: String) {
        if (MINIMUM_LEVEL_COVERS_ERROR) {
            provider.log(2, null, Level.ERROR, exception, null, message)
        }
    }

    override fun error(message: () -> String) {
        if (MINIMUM_LEVEL_COVERS_ERROR) {
            log(Level.ERROR, message)
        }
    }

    override fun error(message: String) {
        if (MINIMUM_LEVEL_COVERS_ERROR) {
            provider.log(2, null, Level.ERROR, null, null, message)
        }
    }

    override fun warn(exception: Throwable, message: () -> String) {
        if (MINIMUM_LEVEL_COVERS_WARN) {
            log(Level.WARN, message, exception)
        }
    }

    override fun warn(exception: Throwable, message: String) {
        if (MINIMUM_LEVEL_COVERS_WARN) {
            provider.log(2, null, Level.WARN, exception, null, message)
        }
    }

    override fun warn(message: () -> String) {
        if (MINIMUM_LEVEL_COVERS_WARN) {
            log(Level.WARN, message)
        }
    }

    override fun warn(message: String) {
        if (MINIMUM_LEVEL_COVERS_WARN) {
            provider.log(2, null, Level.WARN, null, null, message)
        }
    }

    override fun info(exception: Throwable, message: () -> String) {
        if (MINIMUM_LEVEL_COVERS_INFO) {
            log(Level.INFO, message, exception)
        }
    }

    override fun info(exception: Throwable, message: String) {
        if (MINIMUM_LEVEL_COVERS_INFO) {
            provider.log(2, null, Level.INFO, exception, null, message)
        }
    }

    override fun info(message: () -> String) {
        if (MINIMUM_LEVEL_COVERS_INFO) {
            log(Level.INFO, message)
        }
    }

    override fun info(message: String) {
        if (MINIMUM_LEVEL_COVERS_INFO) {
            provider.log(2, null, Level.INFO, null, null, message)
        }
    }

    override fun debug(exception: Throwable, message: () -> String) {
        if (MINIMUM_LEVEL_COVERS_DEBUG) {
            log(Level.DEBUG, message, exception)
        }
    }

    override fun debug(exception: Throwable, message: String) {
        if (MINIMUM_LEVEL_COVERS_DEBUG) {
            provider.log(2, null, Level.DEBUG, exception, null, message)
        }
    }

    override fun debug(message: () -> String) {
        if (MINIMUM_LEVEL_COVERS_DEBUG) {
            log(Level.DEBUG, message)
        }
    }

    override fun debug(message: String) {
        if (MINIMUM_LEVEL_COVERS_DEBUG) {
            provider.log(2, null, Level.DEBUG, null, null, message)
        }
    }

    override fun trace(exception: Throwable, message: () -> String) {
        if (MINIMUM_LEVEL_COVERS_TRACE) {
            log(Level.TRACE, message, exception)
        }
    }

    override fun trace(exception: Throwable, message: String) {
        if (MINIMUM_LEVEL_COVERS_TRACE) {
            provider.log(2, null, Level.TRACE, exception, null, message)
        }
    }

    override fun trace(message: () -> String) {
        if (MINIMUM_LEVEL_COVERS_TRACE) {
            log(Level.TRACE, message)
        }
    }

    /**
     * As at every level, a pre-built string is paid for even when TRACE is off; the supplier
     * overload above avoids that cost.
     */
    override fun trace(message: String) {
        if (MINIMUM_LEVEL_COVERS_TRACE) {
            provider.log(2, null, Level.TRACE, null, null, message)
        }
    }

}
