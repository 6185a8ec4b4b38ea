package com.jetbrains.toolbox.devcontainers

/**
 * Where reading a container's devcontainer config stands: not yet inspected, read, or why it couldn't be read.
 */
sealed interface ConfigParseResult {
    data object Initial : ConfigParseResult
    data object InspectionFailed : ConfigParseResult
    data class InvalidConfiguration(val reason: String) : ConfigParseResult
    data class ParsingError(val message: String) : ConfigParseResult
    data class Success(val content: DevcontainerConfig) : ConfigParseResult
}
