/*
 * Provides the inline-content map that places the Space icon inside title text; as a top-level
 * val, it is built once by getTitleIconContent.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.text.InlineTextContent
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import org.jetbrains.crystal.Icon

val titleSpaceIconContent: Map<String, InlineTextContent> =
    getTitleIconContent { Icon(GenericImageKeys.space, "Space") }
