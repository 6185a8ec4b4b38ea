package com.jetbrains.toolbox.openssh

/**
 * The configured ssh executable failed validation.
 */
class SshExecutableError(val path: String) : SshException("Invalid ssh executable: $path")
