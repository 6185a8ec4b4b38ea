/*
 * Renders the details view for a failed dev environment, titled with the environment's name, and
 * picks a renderer by the throwable's type. Environment errors, including the parts of a composite
 * connection error, become a scrollable list of localized descriptions with fix actions. Any other
 * throwable shows its message and a restart link. A fix action runs on the IO dispatcher and
 * disables its link while it runs. Afterwards it shows a checkmark or a warning, and on success it
 * goes back and calls the restart action on the main dispatcher, but only if the shown screen has
 * not changed meanwhile.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.DescriptionTree
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.withContext
import org.jetbrains.crystal.geometry.unit
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.Bulletpoints
import com.jetbrains.toolbox.ui.components.gateway.CodeBlock
import com.jetbrains.toolbox.ui.components.layout.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.VerticalScrollableLayout

@Composable
fun GatewayErrorMoreInfo(
	devEnvironmentName: String,
	backgroundColors: BackgroundColors,
	error: Throwable,
	restartAction: () -> Unit,
	modifier: Modifier = Modifier,
) {
	// The modifier is passed to the error content inside the view, not to the view itself.
	GatewayView(
		title = ViewTitle(notr(devEnvironmentName)),
		backgroundColors = backgroundColors,
	) {
		GatewayThrowableInfo(
			t = error,
			modifier = modifier,
			restartAction = restartAction
		)
	}
}

@Composable
fun GatewayThrowableInfo(
	t: Throwable,
	modifier: Modifier = Modifier,
	restartAction: () -> Unit,
) {
	// EnvironmentError is matched first, so only throwables outside that hierarchy reach the
	// generic message-plus-restart rendering.
	when (t) {
		is EnvironmentError -> {
			EnvironmentError(t, modifier, restartAction)
		}

		else -> {
			DefaultThrowableComponent(t, modifier, restartAction)
		}
	}
}

@Composable
private fun EnvironmentError(
	environmentError: EnvironmentError,
	modifier: Modifier = Modifier,
	restartAction: () -> Unit,
) {
	// ConnectionError is a more specific EnvironmentError, so it has to be tested before the
	// catch-all branch, which wraps the error in a one-element list.
	when (environmentError) {
		is ConnectionError -> {
			ConnectionErrorItem(environmentError, modifier, restartAction)
		}
		else -> {
			EnvironmentErrorComponent(listOf(environmentError), modifier, restartAction)
		}
	}
}

@Composable
private fun ConnectionErrorItem(
	error: ConnectionError,
	modifier: Modifier = Modifier,
	restartAction: () -> Unit,
) {
	// A composite error is unpacked into its list of parts, so all of them render in one
	// component; any other connection error is wrapped as a single-element list.
	when (error) {
		is ConnectionError.CompositeError -> {
			ConnectionErrorItem(error.errors, modifier, restartAction)
		}
		else -> {
			EnvironmentErrorComponent(listOf(error), modifier, restartAction)
		}
	}
}

@Composable
private fun ConnectionErrorItem(
	errors: List<ConnectionError>,
	modifier: Modifier = Modifier,
	restartAction: () -> Unit,
) {
	EnvironmentErrorComponent(errors, modifier, restartAction)
}

@Composable
private fun DefaultThrowableComponent(
	t: Throwable,
	modifier: Modifier = Modifier,
	restartAction: () -> Unit,
) {
	ErrorMessage(modifier) {

		// Falls back to the exception's simple class name when there is no message, so a bare
		// IllegalStateException() still shows "IllegalStateException".
		val message = t.message ?: t::class.java.simpleName

		MessageTextAndActions(
			message = message,
		) {
			DefaultThrowableActions(restartAction = restartAction)
		}

	}
}

@Composable
private fun EnvironmentErrorComponent(
	errors: List<EnvironmentError>,
	modifier: Modifier = Modifier,
	restartAction: () -> Unit,
) {
	ErrorMessage(modifier) {
		val i18n = LocalI18n.current
		// A header exists only when the list holds exactly one error. For an empty list or a
		// composite of two, singleOrNull gives null, and EnvironmentErrorDetails then prints each
		// error's own title instead.
		val headerText = errors.singleOrNull()?.localized?.localize(i18n)

		VerticalScrollableLayout(
			modifier = Modifier.fillMaxWidth(),
		) {
			EnvironmentErrorDetails(
				headerText = headerText,
				i18n = i18n,
				errors = errors,
				restartAction = restartAction,
			)
		}
	}
}

@Composable
private fun RenderDescriptionTree(tree: DescriptionTree, restartAction: () -> Unit) {
	val i18n = LocalI18n.current
	when (tree) {
		is DescriptionTree.Text -> {
			Text(tree.text.localize(i18n))
		}

		is DescriptionTree.Code -> {
			CodeBlock(tree.text)
		}

		is DescriptionTree.Bulletpoints -> {
			Bulletpoints(tree.bulletpoints.map { it.localize(i18n) })
		}

		is DescriptionTree.Action -> {
			val s = tree.text.localize(i18n)
			// Keyed on the tree, this keeps the same lambda instance across recompositions, so the
			// onClick remember in FixAction, which uses it as a key, is not rebuilt every time.
			val action = remember(tree) {
				suspend { tree.action.execute() }
			}
			FixAction(s, action, restartAction)
		}
	}
}

@Composable
private fun FixAction(text: String, action: suspend () -> Boolean, restartAction: () -> Unit) {
	val navigator = LocalNavigator.current
	// The current screen is observed so the coroutine can later tell whether the user navigated
	// away while the action ran.
	val currentScreenState = navigator.current.collectAsState()
	// True while the action runs, which disables the link and prevents starting the same fix twice
	// at once.
	val startedState = remember { mutableStateOf(false) }
	val resultState = remember {
		// Null means no result yet; it stays null if the action throws, so no icon appears.
		mutableStateOf<Boolean?>(null)
	}
	val scope = rememberCoroutineScope()

	// No icon until the action has produced a result
	val icon = when (resultState.value) {
		true -> GenericImageKeys.checkmark
		false -> GenericImageKeys.warning
		null -> null
	}

	Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
		icon?.let { Icon(it) }
		Link(
			text, enabled = !startedState.value, onClick = remember(
				scope,
				action,
				text,
				currentScreenState,
				navigator,
				restartAction
			) {
				{
					// The action runs off the main thread. The scope belongs to this composition,
					// so leaving it cancels a running action.
					scope.launch(Dispatchers.IO) {
						fixActionCoroutine(
							action,
							text,
							navigator,
							restartAction,
							startedState,
							currentScreenState,
							resultState
						)
					}
				}
			})
	}
}

/** The way back out of an unexpected error: connect again. */
@Composable
private fun RowScope.DefaultThrowableActions(restartAction: () -> Unit) {
	Link(LocalI18n.current.tr("Restart"), onClick = restartAction)
}

/** Each error's description (text, code, bullet points, fix actions), under the single error's header. */
@Composable
private fun EnvironmentErrorDetails(
	headerText: String?,
	i18n: I18n,
	errors: List<EnvironmentError>,
	restartAction: () -> Unit,
) {
	Column(verticalArrangement = Arrangement.spacedBy(0.75.unit)) {
		headerText?.let { Text(it) }
		errors.forEach { error ->
			// A composite shows each error's own title above its description.
			if (headerText == null) Text(error.localized.localize(i18n))
			// An error without a description contributes only its title, and only when there is no
			// shared header.
			error.description?.forEach { RenderDescriptionTree(it, restartAction) }
		}
	}
}

/**
 * Runs a fix action, showing it as started meanwhile; after a fix that worked, while the same
 * screen is still shown, it leaves the error screen and connects again.
 */
private suspend fun fixActionCoroutine(
	action: suspend () -> Boolean,
	text: String,
	navigator: Navigator,
	restartAction: () -> Unit,
	startedState: MutableState<Boolean>,
	currentScreenState: State<Screen>,
	resultState: MutableState<Boolean?>,
) {
	// The screen is captured before the action starts, as the reference for the check after it
	// succeeds.
	val screen = currentScreenState.value
	startedState.value = true
	try {
		val succeeded = action()
		Logger.info { "Fix action '$text' ${if (succeeded) "succeeded" else "failed"}" }
		resultState.value = succeeded
		// A fix that finishes after the user moved to another screen records its result but does
		// not navigate them away from where they now are.
		if (succeeded && currentScreenState.value == screen) {
			// Navigation and the restart callback are switched to the main dispatcher because this
			// coroutine runs on IO.
			withContext(Dispatchers.Main) {
				navigator.back()
				restartAction()
			}
		}
	} finally {
		// Runs on success, failure, exception or cancellation, so the link is always re-enabled
		// once the coroutine ends.
		startedState.value = false
	}
}
