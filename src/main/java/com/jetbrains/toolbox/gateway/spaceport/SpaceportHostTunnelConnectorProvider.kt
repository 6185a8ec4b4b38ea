package com.jetbrains.toolbox.gateway.spaceport

import java.util.concurrent.atomic.AtomicLong

/**
 * Starts at 8000; atomic, so concurrent updates don't lose counts.
 */
private val connectionIdCounter = AtomicLong(8000)
