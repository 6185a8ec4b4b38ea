/*
 * Runs the list-building block on a new builder and returns the items it collected.
 */
package org.jetbrains.crystal

fun <T> selectItems(body: SelectItemListBuilder<T>.() -> Unit): List<ISelectItem<T>> =
    SelectItemListBuilder<T>().apply(body).build()
