/*
 * Backs ScrollableContext with a Compose ScrollState; size and positionInWindow are vars so the
 * owner can refresh them after layout.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

class ScrollableContextImpl(
    override var size: Size, override var positionInWindow: Offset,
    private val scrollState: ScrollState
) : ScrollableContext {
    /**
     * Reports zero consumed while another scroll is running, instead of starting a competing one.
     */
    override suspend fun scrollBy(amount: Float) = if (scrollState.isScrollInProgress) 0f else scrollState.scrollBy(amount)
}
