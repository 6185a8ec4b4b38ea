/*
 * Declares a single stateless SideEffect object that adds no members of its own.
 */
package com.jetbrains.toolbox.tools.model

object ToolIconSideEffect : SideEffect
