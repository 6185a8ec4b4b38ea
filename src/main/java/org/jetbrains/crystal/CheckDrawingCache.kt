/*
 * Groups two paths and a PathMeasure, each of which defaults to a new empty object when not
 * supplied.
 */
package org.jetbrains.crystal

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

private class CheckDrawingCache(
    val checkPath: Path = Path(),
    val pathMeasure: PathMeasure = PathMeasure(),
    val pathToDraw: Path = Path()
)
