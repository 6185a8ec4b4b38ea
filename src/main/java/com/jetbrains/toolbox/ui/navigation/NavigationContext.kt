/*
 * Records one navigation step: source screen, private target screen and UI generator.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.fus.FusEnums

data class NavigationContext(val from: Screen, private val to: Screen, val generator: FusEnums.UIGenerator)
