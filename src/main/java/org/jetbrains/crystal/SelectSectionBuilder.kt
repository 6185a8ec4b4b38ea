/*
 * Gathers one section's items in order for SelectItemListBuilder.section, which places the
 * separator and title around them. It has the same item overloads but no nested sections.
 */
package org.jetbrains.crystal

class SelectSectionBuilder<T> {
    private val items = mutableListOf<ISelectItem<T>>()

    fun item(item: ISelectItem<T>) {
        items.add(item)
    }

    @Suppress("LongParameterList")
    fun item(
        text: String,
        value: T,
        enabled: Boolean = true,
        readOnly: Boolean = false,
        unsafe: Boolean = false,
        accessibleContent: String? = text,
        testTag: String? = null,
    ) {
        item(SelectItem(text, value, enabled, readOnly, unsafe, accessibleContent, testTag))
    }

    fun items(items: List<ISelectItem<T>>) {
        this.items.addAll(items)
    }

    fun build(): List<ISelectItem<T>> = items
}
