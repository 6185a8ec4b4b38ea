/*
 * Exposes whether tracing is enabled and the arguments the application started with.
 */
package com.jetbrains.toolbox

interface ApplicationStartInfo {
    val isTrace: Boolean
    val arguments: Array<String>
}
