/*
 * Pairs a command id with a decoder from a key map to one command.
 */
package com.jetbrains.toolbox.installCommands

internal interface InstallCommandCoder<T : InstallCommand> {
    val commandId: String
    fun decode(command: Map<String, Any>): T
}
