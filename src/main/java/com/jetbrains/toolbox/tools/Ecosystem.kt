/*
 * Classifies a tool's ecosystem as either JB_IDE or OTHER.
 */
package com.jetbrains.toolbox.tools

enum class Ecosystem {
    JB_IDE,
    OTHER,
}
