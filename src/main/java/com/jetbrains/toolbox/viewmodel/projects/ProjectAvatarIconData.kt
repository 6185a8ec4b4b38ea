/*
 * Icon data given as a name and an avatar seed instead of an IconSet.
 */
package com.jetbrains.toolbox.viewmodel.projects

data class ProjectAvatarIconData(val name: String, val avatarSeed: String) : ProjectIconData
