/*
 * Declares an empty marker type; InstalledTool extension lists hold its subtypes, which the
 * extension helpers find and replace by type.
 */
package com.jetbrains.toolbox.tools.model

interface ToolExtension
