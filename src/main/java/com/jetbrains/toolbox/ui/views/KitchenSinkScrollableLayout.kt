/*
 * Builds a scrollable column demo with a header, a button and a subtitle, followed by a fixed
 * 200dp red box. That box scrolls vertically and stacks two children: a blue inset box and a
 * translucent bordered overlay offset into its lower-right area.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

private val scrollableLayoutContent: @Composable () -> Unit = {
    ScrollableColumn(
        padding = PaddingValues(2.5.unit),
        ) {
        Header(
            title = "Layout",
          )

        Button(
            "Button in a column",
            onClick = { }
          )
        Subtitle("Scrollable box: ", Modifier.padding(top = 5.dp), )

        Box(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .size(200.dp)
                .background(Color.Red)
              ) {

            // Background comes before padding, so blue fills the whole 100dp and only the text is
            // inset by 20dp.
            Box(Modifier.size(100.dp).background(Color.Blue).padding(20.dp)) {
                Text(
                    "Inner content",
                  )
            }

            // Offsetting by 100dp on both axes places this 100dp box where the blue box ends, in
            // the lower-right quarter. Alpha 0.3 lets the red show through.
            Box(
                Modifier
                    .absoluteOffset(100.dp, 100.dp)
                    .size(100.dp)
                    .background(Color.Magenta.copy(alpha = 0.3f))
                    .border(1.dp, Color.Gray)
                    .padding(5.dp)
              ) {
                Text(
                    "Overlay",
                  )
            }
        }

        // Adds a 20dp gap below the box at the end of the column.
        Spacer(Modifier.height(20.dp))
    }
}
