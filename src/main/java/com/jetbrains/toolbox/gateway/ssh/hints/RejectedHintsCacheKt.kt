package com.jetbrains.toolbox.gateway.ssh.hints

/**
 * Key for rejected hints, distinct from IDE_PATHS_KEY so the two never collide.
 */
private const val REJECTED_HINTS_KEY = "REJECTED_HINTS"
