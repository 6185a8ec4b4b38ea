/*
 * Adapts Koin logging to tinylog, which logs everything at debug, so each message keeps its Koin
 * level as a bracketed prefix; NONE messages are dropped.
 */
package com.jetbrains.toolbox.entry

import org.koin.core.logger.Level
import org.koin.core.logger.Logger

/**
 * Forwards Koin log messages to tinylog at debug level
 */
class KoinLogger : Logger() {
    override fun display(level: Level, msg: String) {
        when (level) {
            Level.DEBUG -> org.tinylog.kotlin.Logger.debug("[debug] $msg")
            Level.INFO -> org.tinylog.kotlin.Logger.debug("[info] $msg")
            Level.WARNING -> org.tinylog.kotlin.Logger.debug("[warn] $msg")
            Level.ERROR -> org.tinylog.kotlin.Logger.debug("[error] $msg")
            Level.NONE -> {}
        }
    }
}
