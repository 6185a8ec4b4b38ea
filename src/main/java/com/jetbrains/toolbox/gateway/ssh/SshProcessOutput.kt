package com.jetbrains.toolbox.gateway.ssh

import kotlinx.coroutines.flow.toList

/**
 * Suspends until the process's output ends and gives its lines joined with "\n".
 */
suspend fun SshProcess.readStdout(): String = getOutput().toList().joinToString("\n")

suspend fun SshProcess.readStderr(): String = getErrorOutput().toList().joinToString("\n")
