/*
 * Result of a keepalive: it finished, or timed out with an optional last ping time.
 */
package com.jetbrains.toolbox.rpc

import kotlinx.datetime.Instant

sealed interface KeepaliveResult {
    data object Finished : KeepaliveResult

    data class Timeout(val lastPing: Instant?) : KeepaliveResult
}
