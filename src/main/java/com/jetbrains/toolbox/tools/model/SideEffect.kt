/*
 * Empty marker interface; types that implement it are treated as side effects.
 */
package com.jetbrains.toolbox.tools.model

interface SideEffect
