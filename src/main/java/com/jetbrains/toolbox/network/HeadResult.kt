package com.jetbrains.toolbox.network

/** The results of an HTTP HEAD request. */
sealed class HeadResult {
  /**
   * contentLength may be null, so callers must handle an unknown size.
   */
  class Ok(val contentLength: Long?) : HeadResult()
  data object Redirect : HeadResult()
  data object NotModified : HeadResult()
  data object Error : HeadResult()
}
