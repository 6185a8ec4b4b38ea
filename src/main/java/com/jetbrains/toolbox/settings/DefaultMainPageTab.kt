/*
 * Holds the default main page tab, Tools, in the JVM class TabKt.
 */
@file:JvmName("TabKt")

package com.jetbrains.toolbox.settings

val DEFAULT_MAIN_PAGE_TAB = Tab.Tools
