/*
 * Pairs the text a process wrote to standard output and to standard error.
 */
package com.jetbrains.toolbox.docker.cli

internal data class ProcessOutput(val stdout: String, val stderr: String)
