@file:JvmName("DtoMappers")
@file:JvmMultifileClass

package com.jetbrains.toolbox.agent.network.mappers

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import org.tinylog.Level

/**
 * Converts a logging [Level] to its corresponding [LoggingLevelDto] representation.
 *
 * @return DTO representation of the logging level
 */
fun Level.toDto(): LoggingLevelDto =
    when (this) {
        // Every tinylog Level is listed with no else branch, so a constant added to either side
        // stops compilation.
        Level.TRACE -> LoggingLevelDto.Trace
        Level.DEBUG -> LoggingLevelDto.Debug
        Level.INFO -> LoggingLevelDto.Info
        Level.WARN -> LoggingLevelDto.Warn
        Level.ERROR -> LoggingLevelDto.Error
        Level.OFF -> LoggingLevelDto.Off
    }

/**
 * Converts a [LoggingLevelDto] to its corresponding [Level] domain model.
 *
 * @return domain representation of the logging level
 */
fun LoggingLevelDto.toLoggingLevel(): Level =
    when (this) {
        // Mirror of toDto: each DTO level converts back to the same tinylog Level, so a round trip
        // keeps it.
        LoggingLevelDto.Trace -> Level.TRACE
        LoggingLevelDto.Debug -> Level.DEBUG
        LoggingLevelDto.Info -> Level.INFO
        LoggingLevelDto.Warn -> Level.WARN
        LoggingLevelDto.Error -> Level.ERROR
        LoggingLevelDto.Off -> Level.OFF
    }
