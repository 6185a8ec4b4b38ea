/*
 * Wraps robots with a principal and start and end instants; only robots is readable.
 */
package org.jetbrains.patronus.client.model

import kotlinx.datetime.Instant

data class RobotsList(
    private val me: Principal,
    val robots: List<Robot>,
    private val start: Instant,
    private val end: Instant,
)
