/*
 * Declares a single object that animations can use as a HighlightTarget.
 */
package com.jetbrains.toolbox.ui.components.tools

import org.jetbrains.crystal.animations.HighlightTarget

object AvailableToolsList : HighlightTarget
