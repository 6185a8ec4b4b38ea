package com.jetbrains.toolbox.gateway.spaceport

internal const val DEFAULT_BRANCH_VALUE = "default"

/**
 * Exhaustive when with no else, so a new PersonalParameter subtype won't compile without a label.
 */
internal fun PersonalParameter.label(): String = when (this) {
  is PersonalParameter.EnvVarParameter -> name
  is PersonalParameter.FileParameter -> path
}
