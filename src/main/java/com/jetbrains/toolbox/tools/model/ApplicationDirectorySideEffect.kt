/*
 * Stateless singleton SideEffect, so every reference shares one instance.
 */
package com.jetbrains.toolbox.tools.model

object ApplicationDirectorySideEffect : SideEffect
