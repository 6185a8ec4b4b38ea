package org.jetbrains.crystal

/**
 * Builtin separator for the menus.
 */
internal class MenuSeparator : MenuItem(readOnly = true, accessibleContent = null, content = {}), Separator
