/*
 * Wraps the suspending directory validation in runBlocking so that non-coroutine callers can get
 * the validation result synchronously.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import kotlinx.coroutines.runBlocking

@Suppress("unused")
internal fun ShellLaunchersDirectoryManager.validateDirectoryBlocking(displayPath: String): ShellLaunchersDirectoryValidationResults? =
    runBlocking { validateDirectory(displayPath) }
