/*
 * Exposes the Koin dependency container and handles arguments forwarded from a second launched
 * instance.
 */
package com.jetbrains.toolbox

import org.koin.core.Koin

interface ToolboxApplication {
    val koin: Koin
    fun handleMessageFromSecondInstance(isAgent: Boolean, args: Array<String>): CommandLineResult
}
