/*
 * Collects select items in the order they are added, using a builder block. Sections are grouped
 * so that a separator appears only between non-empty groups, and an optional title heads each
 * section. build returns the backing list itself, not a copy, so items added later still show
 * through it.
 */
package org.jetbrains.crystal

class SelectItemListBuilder<T> {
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

    fun section(
        title: String? = null,
        body: SelectSectionBuilder<T>.() -> Unit,
    ) {
        val items = SelectSectionBuilder<T>().apply(body).build()
        // An empty section adds nothing, not even its title or a separator.
        if (items.isNotEmpty()) {
            if (this.items.isNotEmpty()) {
                item(SelectSeparator)
            }
            if (title != null) {
                item(SelectSectionTitle(title))
            }
            items(items)
        }
    }

    fun build(): List<ISelectItem<T>> = items
}
