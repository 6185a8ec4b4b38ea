/*
 * Three HTTP logging levels, declared in the order None, Basic, Headers.
 */
package com.jetbrains.toolbox.settings

enum class HttpLoggingVerbosity {
  None, Basic, Headers;
}
