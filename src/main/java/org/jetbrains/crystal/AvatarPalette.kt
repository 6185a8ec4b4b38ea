/*
 * Holds the fixed avatar background gradients, each a start and end color wrapped as theme colors;
 * Avatar asks this palette for a gradient by seed when the avatar is not disabled.
 */
package org.jetbrains.crystal

import androidx.compose.ui.graphics.Color
import kotlin.Pair
import org.jetbrains.crystal.theme.ThemeColor

public object AvatarPalette : ColorPalette {
    /**
     * Nine pairs; each plain Color is wrapped in ThemeColor once, when the object is first
     * initialized.
     */
    override val gradients: List<Pair<ThemeColor, ThemeColor>> = listOf(
        Color(0xFFE08855) to Color(0xFFE9806F),
        Color(0xFFB08B14) to Color(0xFFBB7F19),
        Color(0xFFA1A359) to Color(0xFF87AA59),
        Color(0xFF3B92B8) to Color(0xFF6183EC),
        Color(0xFF3574F0) to Color(0xFF7A64F0),
        Color(0xFFC84D8F) to Color(0xFFA956CF),
        Color(0xFF955AE0) to Color(0xFFA84DE0),
        Color(0xFF24A394) to Color(0xFF279CCD),
        Color(0xFF5FAD65) to Color(0xFF3D968B),
    ).map { (from, to) -> ThemeColor(from) to ThemeColor(to) }
}
