/*
 * Holds mutable flags, both false initially, for download success and error suppression.
 */
package com.jetbrains.toolbox.feed

internal data class FeedDownloadStatus(var successful: Boolean = false, var suppressError: Boolean = false)
