package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/**
 * The path of the snake effect together with its start point, end point and the tangent at its start.
 */
public data class SnakePathData(
  val path: Path,
  private val startPoint: Offset,
  private val endPoint: Offset,
  private val startTangent: Offset,
)
