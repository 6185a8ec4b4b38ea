/*
 * Returns a copy of the elements with the element at fromIndex moved to toIndex, shifting the
 * elements between them by one place.
 */
package com.jetbrains.toolbox.common.extensions

fun <T> Iterable<T>.move(fromIndex: Int, toIndex: Int): List<T> {
    val mutableList = this.toMutableList()

    if (toIndex > fromIndex) {
        for (i in fromIndex until toIndex) {
            // Adjacent swaps carry the element rightward, so move(0, 2) on [a, b, c] gives [b, c,
            // a]; both indices must lie within the list.
            mutableList[i] = mutableList[i + 1].also { mutableList[i + 1] = mutableList[i] }
        }
    } else if (toIndex < fromIndex) {
        for (i in fromIndex downTo toIndex + 1) {
            mutableList[i] = mutableList[i - 1].also { mutableList[i - 1] = mutableList[i] }
        }
    }

    return mutableList
}
