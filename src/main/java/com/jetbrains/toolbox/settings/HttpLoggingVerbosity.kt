package com.jetbrains.toolbox.settings

internal enum class HttpLoggingVerbosity {
  /**
   * Declaration order fixes the ordinals and entries order: None, Basic, Headers.
   */
  None, Basic, Headers;
}
