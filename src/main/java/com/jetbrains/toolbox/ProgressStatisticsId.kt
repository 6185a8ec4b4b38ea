package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress

/**
 * The id that tool-action statistics give a progress node: the same object gives the same id, so
 * the "started" and "finished" events of one action pair up.
 */
internal val ActionProgress.id: Int get() = System.identityHashCode(this)
