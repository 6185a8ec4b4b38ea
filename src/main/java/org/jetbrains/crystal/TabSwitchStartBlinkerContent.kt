/*
 * Captures a box scope so that, when invoked with an animated-visibility scope, it draws the start
 * blinker as an extension call on that box.
 */
package org.jetbrains.crystal

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.layout.StartBlinker

internal class TabSwitchStartBlinkerContent(private val thisBox: BoxScope) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        thisBox.StartBlinker()
    }
}
