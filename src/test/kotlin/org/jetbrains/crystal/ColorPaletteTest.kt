package org.jetbrains.crystal

import kotlin.test.Test
import kotlin.test.assertEquals

/** Avatars: every seed picks an entry of the palette, also one whose hash code is Int.MIN_VALUE. */
class ColorPaletteTest {
  @Test
  fun `a seed whose hash code is Int MIN_VALUE still picks an entry`() {
    assertEquals("c", ColorPalette.select(listOf("a", "b", "c"), "polygenelubricants"))
  }
}
