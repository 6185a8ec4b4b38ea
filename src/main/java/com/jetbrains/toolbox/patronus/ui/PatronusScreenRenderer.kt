/*
 * Picks the Patronus screen from the stored state's auth state, wrapping it so every screen below
 * can read the UI service.
 */
package com.jetbrains.toolbox.patronus.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.patronus.PatronusAuthState
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import com.jetbrains.toolbox.patronus.ui.screens.PatronusLoadingFullScreen
import com.jetbrains.toolbox.patronus.ui.screens.PatronusNoAuthScreen
import com.jetbrains.toolbox.patronus.ui.screens.PatronusRobotListScreen
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule

class PatronusScreenRenderer(private val uiService: PatronusUiService) : UiRenderModule {
    @Composable
    override fun render(vararg data: Any?) {
        // A null here, like a null authState, falls through to the loading screen below.
        val state = PatronusStateEntity.singleOrNull()

        // The provider wraps every branch, so any screen can read LocalPatronusUiService without
        // hitting its error default.
        CompositionLocalProvider(LocalPatronusUiService provides uiService) {
            when (val authState = state?.authState) {
                is PatronusAuthState.Authorized -> PatronusRobotListScreen()
                PatronusAuthState.NoAuth,
                PatronusAuthState.AuthExpired -> PatronusNoAuthScreen()

                null -> PatronusLoadingFullScreen()
            }
        }
    }
}
