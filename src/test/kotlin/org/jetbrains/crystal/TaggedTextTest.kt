package org.jetbrains.crystal

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import kotlin.test.Test

/** Plugin authors: a name with an unclosed tag, such as "renovate[bot]", is shown without a crash. */
class TaggedTextTest {
  @Test
  fun `text with an unclosed tag is composed`() {
    val scene = ImageComposeScene(200, 100, Density(1f)) {
      TaggedText("•  renovate[bot]")
    }
    scene.render()
    scene.close()
  }
}
