/*
 * Holds a script's optional name alongside a required default name.
 */
package com.jetbrains.toolbox.tools

data class ShellScript(

    val name: String?,

    val defaultName: String,
)
