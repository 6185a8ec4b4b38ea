/*
 * Groups tool entry templates under a localizable category display name.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.api.localization.LocalizableString

internal data class ToolCategoryTemplate(
  val name: LocalizableString,
  val tools: List<ToolEntryTemplate>
)
