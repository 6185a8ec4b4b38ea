/*
 * Wraps a feed identifier string in an inline value class.
 */
package com.jetbrains.toolbox

@JvmInline
value class FeedSource(private val id: String)
