/*
 * Read-only view of the registered values of a non-null type T.
 */
package com.jetbrains.toolbox.tools.model.subscription

interface Registry<T : Any> {
    val all: List<T>
}
