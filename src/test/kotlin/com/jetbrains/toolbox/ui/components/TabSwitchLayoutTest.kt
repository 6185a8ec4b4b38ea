/*
 * Renders TabSwitch with one tab inside a Column in an offscreen 400 by 600 scene. It records
 * where that tab's content lands and how tall it is.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import kotlin.test.Test
import kotlin.test.assertTrue
import org.jetbrains.crystal.TabSwitchItemTitleImpl

/** The main window's tab switch takes the column's height, and the selected tab's content starts right under the tab row. */
class TabSwitchLayoutTest {
  @Test
  fun `content starts under the tab row with no empty band`() {
    // -1 marks values that onGloballyPositioned never set, and such values fail the check.
    var contentTop = -1f
    var contentHeight = -1
    // Density 1 makes dp equal pixels, so the bounds below are in pixels.
    val scene = ImageComposeScene(400, 600, Density(1f)) {
      Column {
        TabSwitch(listOf(TabSwitchItemTitleImpl("Tools") {
          Box(Modifier.fillMaxSize().onGloballyPositioned { contentTop = it.positionInRoot().y; contentHeight = it.size.height })
        }), Modifier.weight(1f)) { _, _ -> }
      }
    }
    // One render runs composition, layout and the position callback.
    scene.render()
    scene.close()
    // The content must start between 1 and 80 px from the top and be over 450 of the 600 px high.
    assertTrue(contentTop in 1f..80f && contentHeight > 450, "content at $contentTop, $contentHeight px high")
  }
}
