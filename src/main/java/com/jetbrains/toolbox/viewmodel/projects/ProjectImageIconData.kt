/*
 * Icon variant that wraps a ready IconSet instead of avatar data.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.IconSet

data class ProjectImageIconData(val iconSet: IconSet) : ProjectIconData
