/*
 * Throwable whose message quotes the raw CLI response inside single quotes.
 */
package com.jetbrains.toolbox.ipc

internal class MalformedCliResponseException(response: String) : Throwable() {
  override val message: String = "Main instance returned malformed CLI response: '$response'"
}
