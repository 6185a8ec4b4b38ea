/*
 * Sealed exception base: subclasses must live in this package and module and pass a message.
 */
package com.jetbrains.toolbox.openssh

sealed class SshException(message: String) : Exception(message) {
}
