/*
 * Opens a test window and a test dialog through the window manager, both showing the same
 * composable. Each show call passes a size, a title and a content lambda; the manager calls that
 * lambda with the WindowDescriptor of the window it created. TestContent then reads that
 * descriptor's size and focus flag and prints them as centered text below a top spacer.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer

import org.jetbrains.crystal.WindowDescriptor

/**
 * Holds no state of its own beyond the injected ComposeWindowManager, which does all window
 * creation.
 */
class TestWindowsProviderImpl(private val windowManager: ComposeWindowManager): TestWindowsProvider {

    override fun showTestWindow() {
        // The window opens at 600 by 600 dp, while the dialog below opens at 600 by 450 dp.
        windowManager.showWindow(
            size = DpSize(600.dp, 600.dp),
            title = "Test Window"
        ) {
            // `it` is the descriptor of this window, so the text describes the window it is drawn
            // in.
            TestContent(it)
        }
    }

    override fun showTestDialog() {
        windowManager.showDialog(
            size = DpSize(600.dp, 450.dp),
            title = "Test Dialog"
        ) {
            TestContent(it)
        }
    }


    // Shows the window's current size and focus state.
    @Composable
    private fun TestContent(windowDescriptor: WindowDescriptor) {
        // Both dimensions in the text come from this one read of the size.
        val size = windowDescriptor.size

        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // This row holds only the spacer, so the text starts below it.
                ViewTopSpacer()
            }
            // Filling the size here lets CenterVertically center the text in the space left below
            // the spacer.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // 2.em scales the text to twice the inherited font size.
                    Text("My size is ${size.width} x ${size.height}", fontSize = 2.em)
                    val focusedText = if (windowDescriptor.isFocused) "focused" else "not focused"
                    Text("I am $focusedText", fontSize = 2.em)
                }
            }
        }
    }
}
