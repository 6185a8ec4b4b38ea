/*
 * Wraps a ProjectId as a HighlightTarget; instances compare equal by id.
 */
package com.jetbrains.toolbox.ui.components.projects

import com.jetbrains.toolbox.tools.model.ProjectId
import org.jetbrains.crystal.animations.HighlightTarget

@JvmInline
value class HighlightedProject(private val id: ProjectId) : HighlightTarget
