package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.tools.model.SideEffect

/**
 * side effect for using a custom vmoptions file location
 */
object VmOptionsFileLocationSideEffect: SideEffect
