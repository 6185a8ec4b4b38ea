/*
 * Holds one installed .NET tool as immutable data, pairing its directory, hive and wave with a
 * tool variant that carries an executable and arguments only when its type is known.
 */
package com.jetbrains.toolbox.resharper.model

import okio.Path

data class InstalledDotNetTool(
    val tool: Tool,
    private val directory: Path,
    val hive: String,
    val wave: Int,
) {
    sealed interface Tool {
        data class Known(private val type: Type, val executable: Path, val arguments: List<String>) : Tool {
            val shortName = type.shortName
        }

        data class ReSharperPlatform(private val vsVersion: String) : Tool {
            companion object
        }

        data class Unknown(private val shortName: String) : Tool
    }

    enum class Type(val shortName: String) {
        DotPeek("dotPeek"),
        DotMemory("dotMemory"),
        DotTrace("dotTrace"),
        DotCover("dotCover"),
    }
}
