/*
 * Composes a 16 dp box and a long text inside alignedByBaseline in a 200 by 100 pixel scene at
 * density 1, so one dp is one pixel. It records where the text lands in the root.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Recents: the environment icon and name in one alignedByBaseline stand a unit apart, and a long text stays inside the row. */
class AlignedByBaselineTest {
  @Test
  fun `icon and text are not drawn over each other and the text keeps to the row`() {
    var left = -1f
    var right = -1f
    val scene = ImageComposeScene(200, 100, Density(1f)) {
      Row {
        alignedByBaseline {
          Box(Modifier.size(16.dp))
          Text("/home/user/projects/a-rather-long-project-folder-name", Modifier.onGloballyPositioned {
            left = it.positionInRoot().x; right = left + it.size.width
          })
        }
      }
    }
    // Rendering runs composition and layout, which fills left and right; they stay at -1 if the
    // text is never placed.
    scene.render()
    scene.close()
    // 24 is the 16 px box plus an 8 px gap, so the text starts after the icon ends.
    assertEquals(24f, left)
    // The text's right edge must not pass the scene's 200 px width, so it is measured within the
    // row.
    assertTrue(right <= 200f, "text ends at $right")
  }
}
