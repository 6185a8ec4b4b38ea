package org.jetbrains.crystal.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

interface ScrollableContext {
    val size: Size // size of the scrollable container window
    val positionInWindow: Offset // position of the scrollable container window in absolute pixels

    /**
     * Example: window point (150, 300) with the container at (100, 200) gives (50, 100).
     */
    fun positionInScrollable(pointInWindow: Offset) = pointInWindow - positionInWindow // point in scrollable viewport coordinates from a absolute one

    /**
     * The consumed amount can be smaller than requested, such as at a scroll edge.
     */
    suspend fun scrollBy(amount: Float): Float // scroll by given amount in px and return the amount consumed
}
