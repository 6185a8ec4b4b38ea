/*
 * Supplies row content that passes a fixed placeholder message and the shared kitchen-sink actions
 * to MessageTextAndActions.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MessageTextAndActions

/**
 * As a RowScope extension lambda, it can be invoked only inside a row scope.
 */
internal val loremIpsumErrorMessageContent: @Composable RowScope.() -> Unit =
	{
		MessageTextAndActions(
		message = "Lorem ipsum",
		actions = KitchenSinkMessageActions.messageActions)
	}
