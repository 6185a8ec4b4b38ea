/*
 * Defines the shared line icons. icon() makes a 16 dp image whose viewport is also 16 units, so
 * path coordinates map one to one onto dp, and it adds a stroked path followed by an optional
 * filled one. Small PathBuilder helpers draw circles, rectangles, lines and stars in those
 * coordinates, and each public value combines them inside a lazy delegate.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/*
 * Plain line icons on a 16x16 grid, drawn in white so that a tint recolours them. Each is built on
 * first use and kept.
 */

private val Ink = SolidColor(Color(0xFFFFFFFF))

/**
 * The stroke path is always added, even when it is empty as for drag; the fill path comes after it
 * and so paints over it in the same white.
 */
private fun icon(name: String, stroke: PathBuilder.() -> Unit, fill: (PathBuilder.() -> Unit)? = null): ImageVector =
    ImageVector.Builder(name, 16.dp, 16.dp, 16f, 16f).apply {
        // Strokes are 1.5 units wide with round ends and corners, so a line from (4,4) to (12,12)
        // reaches 0.75 units past each end.
        path(stroke = Ink, strokeLineWidth = 1.5f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round, pathBuilder = stroke)
        if (fill != null) path(fill = Ink, pathBuilder = fill)
    }.build()

/**
 * Draws the circle as two half arcs, left point to right point and back, because a single arc
 * whose end equals its start draws nothing; circle(8,8,4) moves to (4,8), arcs to (12,8) and back
 * to (4,8).
 */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx - r, cy)
    arcTo(r, r, 0f, false, true, cx + r, cy)
    arcTo(r, r, 0f, false, true, cx - r, cy)
    close()
}

/**
 * Traces the corners top left, top right, bottom right, bottom left, then closes the outline.
 */
private fun PathBuilder.rect(l: Float, t: Float, r: Float, b: Float) {
    moveTo(l, t); lineTo(r, t); lineTo(r, b); lineTo(l, b); close()
}

/**
 * Starts with moveTo, so each line is its own subpath and never joins the previous shape.
 */
private fun PathBuilder.line(x1: Float, y1: Float, x2: Float, y2: Float) {
    moveTo(x1, y1); lineTo(x2, y2)
}

/**
 * Ten points alternate between the outer and the inner radius, 36 degrees apart, starting straight
 * up since y grows downward; star(8,8.5,6.5,2.8) starts at (8,2) and its second point lies at
 * about (9.65,6.23).
 */
private fun PathBuilder.star(cx: Float, cy: Float, outer: Float, inner: Float) {
    for (i in 0 until 10) {
        val r = if (i % 2 == 0) outer else inner
        val a = Math.PI / 5 * i - Math.PI / 2
        val x = cx + (r * Math.cos(a)).toFloat()
        val y = cy + (r * Math.sin(a)).toFloat()
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

val blog: ImageVector by lazy { icon("Blog", { rect(3f, 2f, 13f, 14f); line(5.5f, 5.5f, 10.5f, 5.5f); line(5.5f, 8f, 10.5f, 8f); line(5.5f, 10.5f, 8.5f, 10.5f) }) }
val checkmark: ImageVector by lazy { icon("Checkmark", { moveTo(3f, 8.5f); lineTo(6.5f, 12f); lineTo(13f, 4.5f) }) }
val chevronDown: ImageVector by lazy { icon("ChevronDown", { moveTo(4f, 6f); lineTo(8f, 10f); lineTo(12f, 6f) }) }
val chevronLeft: ImageVector by lazy { icon("ChevronLeft", { moveTo(10f, 4f); lineTo(6f, 8f); lineTo(10f, 12f) }) }
val chevronRight: ImageVector by lazy { icon("ChevronRight", { moveTo(6f, 4f); lineTo(10f, 8f); lineTo(6f, 12f) }) }
val close: ImageVector by lazy { icon("Close", { line(4f, 4f, 12f, 12f); line(12f, 4f, 4f, 12f) }) }
val collapse: ImageVector by lazy { icon("Collapse", { moveTo(4f, 2.5f); lineTo(8f, 6.5f); lineTo(12f, 2.5f); moveTo(4f, 13.5f); lineTo(8f, 9.5f); lineTo(12f, 13.5f) }) }
/**
 * Stroking and filling the same circle gives a solid dot; the hibernated form below keeps only the
 * outline.
 */
val connectionActive: ImageVector by lazy { icon("ConnectionActive", { circle(8f, 8f, 4f) }, { circle(8f, 8f, 4f) }) }
val connectionHibernated: ImageVector by lazy { icon("ConnectionHibernated", { circle(8f, 8f, 4f) }) }
val contextHelp: ImageVector by lazy {
    // The two curves form the hook of a question mark, and the fill adds its dot below.
    icon("ContextHelp", { circle(8f, 8f, 6.5f); moveTo(6f, 6.3f); curveTo(6f, 4.6f, 10f, 4.6f, 10f, 6.3f); curveTo(10f, 7.8f, 8f, 7.8f, 8f, 9.3f) }, { circle(8f, 11.6f, 0.9f) })
}
val copy: ImageVector by lazy { icon("Copy", { rect(5.5f, 5.5f, 13.5f, 13.5f); moveTo(3.5f, 10.5f); lineTo(2.5f, 10.5f); lineTo(2.5f, 2.5f); lineTo(10.5f, 2.5f); lineTo(10.5f, 3.5f) }) }
val download: ImageVector by lazy { icon("Download", { line(8f, 2f, 8f, 10f); moveTo(4.5f, 6.5f); lineTo(8f, 10f); lineTo(11.5f, 6.5f); line(3f, 13.5f, 13f, 13.5f) }) }
val drag: ImageVector by lazy {
    // Nothing is stroked; six dots of radius 1.1 fill two columns at x 6 and 10 and three rows at
    // y 4, 8 and 12.
    icon("Drag", {}, { for (x in listOf(6f, 10f)) for (y in listOf(4f, 8f, 12f)) circle(x, y, 1.1f) })
}
val error: ImageVector by lazy { icon("Error", { circle(8f, 8f, 6.5f); line(8f, 4.5f, 8f, 8.5f) }, { circle(8f, 11.2f, 0.9f) }) }
/**
 * The same star is stroked and filled, which gives a solid star, while the outlined form only
 * strokes it.
 */
val favorite: ImageVector by lazy { icon("Favorite", { star(8f, 8.5f, 6.5f, 2.8f) }, { star(8f, 8.5f, 6.5f, 2.8f) }) }
val favoriteOutlined: ImageVector by lazy { icon("FavoriteOutlined", { star(8f, 8.5f, 6.5f, 2.8f) }) }
val feedback: ImageVector by lazy { icon("Feedback", { moveTo(2.5f, 3f); lineTo(13.5f, 3f); lineTo(13.5f, 11f); lineTo(7f, 11f); lineTo(4f, 13.5f); lineTo(4f, 11f); lineTo(2.5f, 11f); close() }) }
val folder: ImageVector by lazy { icon("Folder", { moveTo(2f, 4f); lineTo(6f, 4f); lineTo(7.5f, 5.5f); lineTo(14f, 5.5f); lineTo(14f, 13f); lineTo(2f, 13f); close() }) }
val gift: ImageVector by lazy { icon("Gift", { rect(2.5f, 6f, 13.5f, 9f); rect(3.5f, 9f, 12.5f, 14f); line(8f, 6f, 8f, 14f); moveTo(8f, 6f); curveTo(5f, 6f, 4.5f, 2.5f, 6.5f, 3f); curveTo(7.5f, 3.3f, 8f, 6f, 8f, 6f); curveTo(8f, 6f, 8.5f, 3.3f, 9.5f, 3f); curveTo(11.5f, 2.5f, 11f, 6f, 8f, 6f) }) }
val information: ImageVector by lazy { icon("Information", { circle(8f, 8f, 6.5f); line(8f, 7.5f, 8f, 11.5f) }, { circle(8f, 4.9f, 0.9f) }) }
val issueTracker: ImageVector by lazy { icon("IssueTracker", { circle(8f, 8f, 6.5f) }, { circle(8f, 8f, 2f) }) }
val panel: ImageVector by lazy { icon("Panel", { rect(2f, 3f, 14f, 13f); line(6f, 3f, 6f, 13f) }) }
val plugin: ImageVector by lazy { icon("Plugin", { line(5.5f, 1.5f, 5.5f, 4.5f); line(10.5f, 1.5f, 10.5f, 4.5f); moveTo(3f, 4.5f); lineTo(13f, 4.5f); lineTo(13f, 7.5f); curveTo(13f, 10.5f, 11f, 11.5f, 8f, 11.5f); curveTo(5f, 11.5f, 3f, 10.5f, 3f, 7.5f); close(); line(8f, 11.5f, 8f, 14.5f) }) }
val rename: ImageVector by lazy { icon("Rename", { moveTo(3f, 13f); lineTo(3.7f, 10.2f); lineTo(10.8f, 3.1f); lineTo(12.9f, 5.2f); lineTo(5.8f, 12.3f); close() }) }
/**
 * With the large-arc flag set, the arc from (13,8) to (11.5,4.5) takes the long way round, and the
 * two lines after it draw the arrow head at its end.
 */
val restart: ImageVector by lazy { icon("Restart", { moveTo(13f, 8f); arcTo(5f, 5f, 0f, true, true, 11.5f, 4.5f); moveTo(12f, 1.5f); lineTo(12f, 4.8f); lineTo(8.7f, 4.8f) }) }
val settings: ImageVector by lazy {
    icon("Settings", {
        circle(8f, 8f, 2.2f)
        circle(8f, 8f, 4.8f)
        // Eight spokes 45 degrees apart run from the outer circle at radius 4.8 out to 6.6; the
        // first goes from (12.8,8) to (14.6,8).
        for (i in 0 until 8) {
            val a = Math.PI / 4 * i
            line(8f + (4.8 * Math.cos(a)).toFloat(), 8f + (4.8 * Math.sin(a)).toFloat(), 8f + (6.6 * Math.cos(a)).toFloat(), 8f + (6.6 * Math.sin(a)).toFloat())
        }
    })
}
val update: ImageVector by lazy { icon("Update", { circle(8f, 8f, 6.5f); line(8f, 11.5f, 8f, 4.5f); moveTo(5f, 7.5f); lineTo(8f, 4.5f); lineTo(11f, 7.5f) }) }
val vcs: ImageVector by lazy { icon("Vcs", { circle(5f, 3.5f, 1.5f); circle(5f, 12.5f, 1.5f); circle(11f, 5.5f, 1.5f); line(5f, 5f, 5f, 11f); moveTo(11f, 7f); curveTo(11f, 9.5f, 5f, 8.5f, 5f, 11f) }) }
val warning: ImageVector by lazy { icon("Warning", { moveTo(8f, 2f); lineTo(14.5f, 13.5f); lineTo(1.5f, 13.5f); close(); line(8f, 6f, 8f, 9.5f) }, { circle(8f, 11.6f, 0.85f) }) }
/**
 * Four curves, each bowing toward the centre, join tips at the top, right, bottom and left into a
 * four-pointed sparkle.
 */
val whatsNew: ImageVector by lazy { icon("WhatsNew", { moveTo(8f, 1.5f); curveTo(8.5f, 6f, 10f, 7.5f, 14.5f, 8f); curveTo(10f, 8.5f, 8.5f, 10f, 8f, 14.5f); curveTo(7.5f, 10f, 6f, 8.5f, 1.5f, 8f); curveTo(6f, 7.5f, 7.5f, 6f, 8f, 1.5f); close() }) }
val wideWindow: ImageVector by lazy { icon("WideWindow", { rect(1.5f, 3f, 14.5f, 13f); moveTo(5.5f, 6f); lineTo(3.5f, 8f); lineTo(5.5f, 10f); moveTo(10.5f, 6f); lineTo(12.5f, 8f); lineTo(10.5f, 10f); line(3.5f, 8f, 12.5f, 8f) }) }
val slack: ImageVector by lazy { icon("Slack", { line(6f, 2f, 6f, 14f); line(10f, 2f, 10f, 14f); line(2f, 6f, 14f, 6f); line(2f, 10f, 14f, 10f) }) }
val x: ImageVector by lazy { icon("X", { line(3f, 2.5f, 13f, 13.5f); line(13f, 2.5f, 3f, 13.5f) }) }
/**
 * The outline is a rectangle with rounded corners, and the fill is a triangle pointing right.
 */
val youTube: ImageVector by lazy {
    icon("YouTube", { moveTo(3.5f, 3.5f); lineTo(12.5f, 3.5f); curveTo(14f, 3.5f, 15f, 4.5f, 15f, 6f); lineTo(15f, 10f); curveTo(15f, 11.5f, 14f, 12.5f, 12.5f, 12.5f); lineTo(3.5f, 12.5f); curveTo(2f, 12.5f, 1f, 11.5f, 1f, 10f); lineTo(1f, 6f); curveTo(1f, 4.5f, 2f, 3.5f, 3.5f, 3.5f); close() },
        { moveTo(6.5f, 5.5f); lineTo(10.5f, 8f); lineTo(6.5f, 10.5f); close() })
}
