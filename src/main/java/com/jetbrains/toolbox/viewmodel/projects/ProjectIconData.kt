/*
 * Sealed marker type shared by the project icon variants; it declares no members.
 */
package com.jetbrains.toolbox.viewmodel.projects

sealed interface ProjectIconData
