/*
 * A sealed family of dropdown items, covariant in their value type T.
 */
package org.jetbrains.crystal

sealed interface ISelectItem<out T> : DropdownItem
