/*
 * Serializable state that maps each key to a navigation stack of screens, each screen being a URL
 * with a localizable title.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationState(val navigationStacks: Map<String, List<Screen>> = emptyMap()) {
  @Serializable
  data class Screen(val url: String, val title: LocalizableStringDto)
}
