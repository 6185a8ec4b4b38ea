/*
 * Lists the two icon theme choices, whose ordinals are DEFAULT 0 and DARCULA 1.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

enum class IconTheme {
  DEFAULT, DARCULA;
}
