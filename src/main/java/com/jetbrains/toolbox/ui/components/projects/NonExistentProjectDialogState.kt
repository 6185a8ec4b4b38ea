/*
 * Holds the project id and path for the missing-path dialog.
 */
package com.jetbrains.toolbox.ui.components.projects

import com.jetbrains.toolbox.tools.model.ProjectId

data class NonExistentProjectDialogState(
  val projectId: ProjectId,
  val path: String
)
