/*
 * Draws a short glowing stroke that travels endlessly around a component's rounded border. Each
 * draw call builds the border from the current size as eight line and quarter-circle segments. An
 * infinite 0→1 animation then sets where along that border a fixed-length snake begins.
 * buildSnakePath walks the segments from that offset, appends the covered pieces to one Path, and
 * wraps past the last segment back to the first. The path is painted twice by drawGradientPath:
 * first widened and blurred in an offscreen layer as a glow, then as the thin stroke, each fading
 * along its length according to AnimatedBorderStyle.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.AnimatedBorderStyle
import com.jetbrains.toolbox.ui.LocalAnimatedBorderStyle
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Default snake color, with separate values for the light and dark themes.
 */
private val DefaultSnakeColor =
  ThemeColor(
    light = Color(0xFF4682FA),
    dark = Color(0xFF167DFF),
  )

/**
 * The stroke is 2dp wide; the glow pass adds half of the 12dp glow width, so the glow stroke is
 * 8dp wide.
 */
private val SnakeStrokeWidth = 2.dp
private val SnakeGlowWidth = 12.dp

/**
 * Draws a comet-like snake traveling around the component perimeter.
 *
 * The snake is rendered as a gradient-stroke [Path] with a soft matching glow.
 *
 * Perimeter is walked as:
 * top edge -> top-right arc -> right edge -> bottom-right arc
 * -> bottom edge -> bottom-left arc -> left edge -> top-left arc.
 *
 * The shape is continuous laps only (no off-screen/pause phase).
 */
@Composable
fun Modifier.animatedBorder(
  cornerRadius: Dp,
  traverseDurationMillis: Int = 4_000,
  color: ThemeColor = DefaultSnakeColor,
  style: AnimatedBorderStyle = LocalAnimatedBorderStyle.current,
): Modifier = composed {
  // animatedFraction rises linearly from 0 to 1 over traverseDurationMillis, then jumps back to 0.
  // Each cycle moves the snake exactly one lap.
  val infiniteTransition = rememberInfiniteTransition()
  val animatedFraction by infiniteTransition.animateFloat(
    initialValue = 0f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(
      animation = tween(durationMillis = traverseDurationMillis, easing = LinearEasing),
      repeatMode = RepeatMode.Restart,
    )
  )
  val themeColor = color.current

  drawWithContent {
    // Content is drawn first so the border paints over it.
    drawContent()

    val width = size.width
    val height = size.height
    // Clamping to half the shorter side keeps the two corners on one edge from overlapping; a 40px
    // radius on a 100x50 box becomes 25px.
    val radius = min(cornerRadius.toPx(), minOf(width, height) / 2)
    // Snake length depends only on the longer side, e.g. 90px for a 100x50 box.
    val snakeLength = maxOf(width, height) * 0.90f
    // Straight edges are what is left after both corners; clamped at 0 when the corners use the
    // full side.
    val horizontalLengthSide = max(width - 2 * radius, 0f)
    val verticalLengthSide = max(height - 2 * radius, 0f)
    val cornerSweepAngle = 90f
    // Arc length of a quarter circle, π/2·r; for r = 25 it is about 39.27px.
    val cornerLength = (PI.toFloat() / 180f) * cornerSweepAngle * radius
    // Order matters: offsets along the perimeter are counted clockwise from the end of the
    // top-left corner, through these segments in list order.
    val perimeterSegments = listOfNotNull(
      PerimeterSegment.Line.build(Offset(radius, 0f), Offset(width-radius, 0f), horizontalLengthSide),
      PerimeterSegment.Arc.build(Offset(width-radius, radius), radius, 270f, cornerSweepAngle, cornerLength),
      PerimeterSegment.Line.build(Offset(width, radius), Offset(width, height-radius), verticalLengthSide),
      PerimeterSegment.Arc.build(Offset(width-radius, height-radius), radius, 0f, cornerSweepAngle, cornerLength),
      PerimeterSegment.Line.build(Offset(width-radius, height), Offset(radius, height), horizontalLengthSide),
      PerimeterSegment.Arc.build(Offset(radius, height-radius), radius, 90f, cornerSweepAngle, cornerLength),
      PerimeterSegment.Line.build(Offset(0f, height-radius), Offset(0f, radius), verticalLengthSide),
      PerimeterSegment.Arc.build(Offset(radius, radius), radius, 180f, cornerSweepAngle, cornerLength),
    )
    // For a 100x50 box with radius 0 the sum is 100+50+100+50 = 300, with the arcs adding nothing.
    val perimeterLength = perimeterSegments.sumOf { it.length.toDouble() }.toFloat()

    // Starting one snake length before 0 makes the snake's head end exactly at the start of the
    // top edge at fraction 0. For the 300px example, 300−90 = 210 is on the bottom edge, and
    // 210+90 wraps to 300, which is 0.
    val continuousOffset = (perimeterLength - snakeLength) % perimeterLength
    // The animation adds up to one full perimeter; the modulo keeps the offset in [0,
    // perimeterLength).
    val startOffset = (continuousOffset + animatedFraction * perimeterLength) % perimeterLength

    val snakePathData = buildSnakePath(
      startOffset = startOffset,
      snakeLength = snakeLength,
      segments = perimeterSegments
    )
    val strokePx = SnakeStrokeWidth.toPx()
    val glowWidthPx = SnakeGlowWidth.toPx()
    // Glow is the theme color at 24% alpha. The fully transparent copy is the fade-out end for
    // both passes.
    val glowColor = themeColor.copy(alpha = 0.24f)
    val noGlowColor = themeColor.copy(alpha = 0f)

    // Glow goes first so the crisp stroke is painted on top of it.
    drawGradientGlowPath(
      path = snakePathData.path,
      startColor = glowColor,
      endColor = noGlowColor,
      strokeWidth = strokePx,
      glowWidth = glowWidthPx,
      segmentLength = 5f,
      blurRadius = 6f,
      style = style,
    )
    drawGradientPath(
      path = snakePathData.path,
      startColor = themeColor,
      endColor = noGlowColor,
      strokeWidth = strokePx,
      segmentLength = 5f,
      style = style,
    )

  }
}

/**
 * Linear interpolation without clamping: fraction 0 gives start, 1 gives end.
 */
fun lerp(start: Offset, end: Offset, fraction: Float): Offset =
  Offset(
    x = start.x + (end.x - start.x) * fraction,
    y = start.y + (end.y - start.y) * fraction,
  )

/**
 * Returns the unit vector, or the zero vector for zero length, which avoids a division by zero.
 */
fun normalize(v: Offset): Offset {
  val length = sqrt(v.x * v.x + v.y * v.y)
  if (length == 0f) return Offset.Zero
  return Offset(v.x / length, v.y / length)
}

/**
 * Appends the part of a line segment between two fractions of its length. moveTo begins a new
 * contour; otherwise lineTo joins it to the current point. Returns the end point so the caller can
 * track where the path stops.
 */
fun addLineSubSegment(
  path: Path,
  segment: PerimeterSegment.Line,
  startFraction: Float,
  endFraction: Float,
  moveTo: Boolean,
): Offset {
  val start = lerp(segment.start, segment.end, startFraction)
  val end = lerp(segment.start, segment.end, endFraction)
  if (moveTo) {
    path.moveTo(start.x, start.y)
  } else {
    path.lineTo(start.x, start.y)
  }
  path.lineTo(end.x, end.y)
  return end
}

/**
 * Angles are in degrees and grow clockwise on screen because y points down. For example, the
 * top-right arc (start 270, sweep 90) with fractions 0.5→1 draws from 315 over 45 degrees.
 */
fun addArcSubSegment(
  path: Path,
  segment: PerimeterSegment.Arc,
  startFraction: Float,
  endFraction: Float,
  moveTo: Boolean,
): Offset {
  val currentStartAngle = segment.startAngle + startFraction * segment.sweepAngle
  val currentSweepAngle = (endFraction - startFraction) * segment.sweepAngle
  val oval = Rect(
    left = segment.center.x - segment.radius,
    top = segment.center.y - segment.radius,
    right = segment.center.x + segment.radius,
    bottom = segment.center.y + segment.radius,
  )

  // Only the first piece needs an explicit start point. Later pieces rely on arcTo with
  // forceMoveTo false to connect from the current point.
  if (moveTo) {
    val startRadians = Math.toRadians(currentStartAngle.toDouble())
    val start = Offset(
      x = segment.center.x + segment.radius * cos(startRadians).toFloat(),
      y = segment.center.y + segment.radius * sin(startRadians).toFloat(),
    )
    path.moveTo(start.x, start.y)
  }

  path.arcTo(oval, currentStartAngle, currentSweepAngle, forceMoveTo = false)
  // The end point is recomputed from the final angle so it matches the line version's return
  // value.
  val endAngle = currentStartAngle + currentSweepAngle
  val endRadians = Math.toRadians(endAngle.toDouble())
  return Offset(
    x = segment.center.x + segment.radius * cos(endRadians).toFloat(),
    y = segment.center.y + segment.radius * sin(endRadians).toFloat(),
  )
}

/**
 * Walks segments from startOffset until snakeLength has been covered. The index wraps modulo the
 * segment count, so the snake can cross from the top-left corner onto the top edge. It also
 * records the first point and its direction of travel.
 */
fun buildSnakePath(
  startOffset: Float,
  snakeLength: Float,
  segments: List<PerimeterSegment>,
): SnakePathData {
  val path = Path()
  var remainingArcLength = snakeLength
  var offsetWithinSegment = startOffset
  var index = 0

  // Skips whole segments before the start. Because of the strict comparison, an offset equal to a
  // segment's length stays in that segment at fraction 1, and the first loop pass then uses zero
  // length there.
  while (index < segments.size && offsetWithinSegment > segments[index].length) {
    offsetWithinSegment -= segments[index].length
    index += 1
  }

  // Only reached if the offset exceeds the summed lengths. Falls back to the first segment.
  if (index == segments.size) {
    index = 0
    offsetWithinSegment = startOffset % segments[0].length
  }

  var first = true
  var startPoint: Offset? = null
  var startDirection: Offset? = null
  var endPoint: Offset? = null

  while (remainingArcLength > 0f) {
    val segment = segments[index]
    val availableLength = segment.length - offsetWithinSegment
    val usedLength = min(availableLength, remainingArcLength)
    // Fractions are relative to this segment's length. For the 300px example, an offset of 60 on
    // the 100px bottom edge with 90 remaining gives fractions 0.6→1.0, using 40px.
    val startFraction = offsetWithinSegment / segment.length
    val endFraction = (offsetWithinSegment + usedLength) / segment.length

    when (segment) {
      is PerimeterSegment.Line -> {
        if (first) {
          startPoint = lerp(segment.start, segment.end, startFraction)
          startDirection = normalize(segment.end - segment.start)
          first = false
          endPoint = addLineSubSegment(path, segment, startFraction, endFraction, moveTo = true)
        } else {
          endPoint = addLineSubSegment(path, segment, startFraction, endFraction, moveTo = false)
        }
      }

      is PerimeterSegment.Arc -> {
        if (first) {
          val startAngleRadians =
            Math.toRadians((segment.startAngle + startFraction * segment.sweepAngle).toDouble())
          startPoint = Offset(
            x = segment.center.x + segment.radius * cos(startAngleRadians).toFloat(),
            y = segment.center.y + segment.radius * sin(startAngleRadians).toFloat(),
          )
          // Tangent of the circle at the start angle
          val circulation = -sin(startAngleRadians).toFloat()
          // With y pointing down, (−sin, cos) is the direction of increasing angle, which is the
          // clockwise travel direction.
          val circulationY = cos(startAngleRadians).toFloat()
          startDirection = normalize(Offset(circulation, circulationY))
          first = false
          endPoint = addArcSubSegment(path, segment, startFraction, endFraction, moveTo = true)
        } else {
          endPoint = addArcSubSegment(path, segment, startFraction, endFraction, moveTo = false)
        }
      }
    }

    remainingArcLength -= usedLength
    // Every segment after the first is entered from its start.
    offsetWithinSegment = 0f
    index = (index + 1) % segments.size
  }

  // The fallbacks apply only when no piece was drawn, that is when snakeLength is not positive.
  return SnakePathData(
    path = path,
    startPoint = startPoint ?: Offset.Zero,
    endPoint = endPoint ?: Offset.Zero,
    startTangent = startDirection ?: Offset(1f, 0f)
  )
}

/**
 * Approximates a gradient along a path by drawing short straight pieces, each in one color.
 */
fun DrawScope.drawGradientPath(
  path: Path,
  startColor: Color,
  endColor: Color,
  strokeWidth: Float,
  segmentLength: Float,
  style: AnimatedBorderStyle,
) {
  val pathMeasure = PathMeasure().apply { setPath(path, false) }
  val pathLength = pathMeasure.length
  // Half the path length is where the Symmetrical style switches direction.
  val side = pathLength / 2
  var distance = 0f
  while (distance < pathLength) {
    val start = pathMeasure.getPosition(distance)
    // Steps are 0.8·segmentLength, i.e. 4px for 5f, with the last step cut to end exactly at the
    // path end.
    val nextDistance = (distance + segmentLength * 0.8f).coerceAtMost(pathLength)
    val end = pathMeasure.getPosition(nextDistance)
    // With lerp(startColor, endColor, colorFraction), the path start gets endColor and the path
    // end gets startColor. The snake is therefore transparent at its tail and fully colored at its
    // head.
    val colorFraction = 1f - (distance / pathLength) // 1.0 at path start -> 0.0 at path end
    val color = when (style) {
      AnimatedBorderStyle.Dynamic ->
        lerp(startColor, endColor, colorFraction)

      // The second half interpolates in reverse, so both ends are endColor and the midpoint is a
      // 50% mix.
      AnimatedBorderStyle.Symmetrical ->
        if (distance < side) lerp(startColor, endColor, colorFraction)
        else lerp(endColor, startColor, colorFraction)
    }
    // distance is advanced before drawing so the cap check can tell that this is the last piece.
    distance = nextDistance
    // Square caps extend each piece past its ends, so neighbouring pieces overlap at bends. Only
    // the Dynamic head gets a round cap.
    drawLine(
      color = color,
      start = start,
      end = end,
      strokeWidth = strokeWidth,
      cap = if (distance == pathLength && style == AnimatedBorderStyle.Dynamic) StrokeCap.Round else StrokeCap.Square
    )
  }
}

/**
 * Draws the gradient path widened by half the glow width inside a layer. The layer's blur filter
 * is applied when the layer is restored.
 */
fun DrawScope.drawGradientGlowPath(
  path: Path,
  startColor: Color,
  endColor: Color,
  strokeWidth: Float,
  glowWidth: Float,
  segmentLength: Float,
  blurRadius: Float,
  style: AnimatedBorderStyle,
) {
  val wideGlowWidth = glowWidth / 2
  val canvas = drawContext.canvas
  // The layer extends half the glow width beyond the component so blur spilling outside the bounds
  // is not clipped.
  val layerPadding = wideGlowWidth
  val layerBounds = Rect(
    left = -layerPadding,
    top = -layerPadding,
    right = size.width + layerPadding,
    bottom = size.height + layerPadding,
  )
  // DECAL treats pixels outside the layer as transparent, so the blur fades out at the layer
  // edges.
  val glowPaint = Paint().apply {
    skiaPaint.imageFilter = ImageFilter.makeBlur(blurRadius, blurRadius, FilterTileMode.DECAL)
  }

  canvas.saveLayer(layerBounds, glowPaint)
  drawGradientPath(
    path = path,
    startColor = startColor,
    endColor = endColor,
    strokeWidth = strokeWidth + wideGlowWidth,
    segmentLength = segmentLength,
    style = style,
  )
  // Restoring composites the layer through glowPaint, which applies the blur. It must pair with
  // saveLayer.
  canvas.restore()
}
