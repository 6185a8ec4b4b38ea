/*
 * Gives a tab its translated display name during composition.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n

val Tab.title: String
  @Composable get() {
    val i18n = LocalI18n.current
    // The marktr results are unused; the title comes only from tr(name).
    i18n.marktr("Tools")
    i18n.marktr("Projects")
    i18n.marktr("Services")
    return i18n.tr(name)
  }
