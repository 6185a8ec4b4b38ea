/*
 * Compose UI for the account section of settings. It has cards for a JetBrains Account that is
 * logged out, authenticating, logged in or troubleshooting, plus cards for an enterprise account
 * and its company. AccountCard picks which card to show from the SettingsViewState subtype and
 * routes card actions to SettingsViewModel.Accounts methods. The troubleshooting card instead
 * calls the jba account manager directly: it copies a manual login link and submits a pasted
 * token. Every card except the logged-in one builds the same PaddingValues: the default field
 * paddings with zero top and bottom.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.CopyToClipboard
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.AccordionSwitch
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Card for the logged-out state, with links to log in or create an account above a not-logged-in
 * message; AccountCard passes it the sign-up URL collected from the model.
 */
@Composable
internal fun AnonymousCard(
    signupUrl: String,
    onLogInClick: () -> Unit,
    onCreateAccountClick: () -> Unit
) {
  // The layout direction is needed because start and end paddings are resolved per direction;
  // under right-to-left, start is the right edge.
  val baseDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current

  Field(
    // Default field paddings without the vertical insets
    paddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(baseDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(baseDirection),
      bottom = 0.unit
    ),
    description = {
      Row {
        Link(
          text = i18n.tr("Log in"),
          onClick = onLogInClick
        )
        Spacer(Modifier.width(2.5.unit))
        Link(
          text = i18n.tr("Create an account"),
          url = signupUrl,
          onClick = onCreateAccountClick
        )
      }
    },
    input = {
      Row(
        modifier = Modifier.heightIn(min = 3.unit),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(i18n.tr("You are not logged in to JetBrains Account"))
      }
    }
  )
}

/**
 * Card for the logging-in state, showing a loader with text. AccountCard wires its two links to
 * startTroubleshooting and cancelLogin.
 */
@Composable
internal fun AuthenticatingCard(
  onTroubleshootRequest: () -> Unit,
  onLoginCancel: () -> Unit
) {
  val baseDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current

  Field(
    paddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(baseDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(baseDirection),
      bottom = 0.unit
    ),
    description = {
      Row {
        Link(
          text = i18n.tr("Troubleshoot…"),
          onClick = onTroubleshootRequest,
        )
        Spacer(Modifier.width(2.5.unit))
        Link(
          text = i18n.tr("Cancel"),
          onClick = onLoginCancel
        )
      }
    },
    input = {
      Row(
        modifier = Modifier.heightIn(min = 3.unit),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Loader {
          Text(i18n.tr("Authenticating…"))
        }
      }
    }
  )
}

// True when the position lies over the "copyButton" annotation of the laid out text.
private fun copyButtonHovered(
  textLayoutResult: TextLayoutResult?,
  text: AnnotatedString,
  position: Offset
): Boolean {
  // The layout is null until the first onTextLayout call, so any pointer event before that counts
  // as not over the link.
  textLayoutResult ?: return false
  // This gives the character offset nearest the pointer. A pointer over the third character of the
  // link yields offset 2, which lies inside the annotated range.
  val char = textLayoutResult.getOffsetForPosition(position)
  val copyButtonRange = text.getStringAnnotations(char, char).firstOrNull { it.tag == "copyButton" }
  return copyButtonRange !== null
}

/**
 * Card for the troubleshooting state. Hovering the annotated "Copy link" span recolors it, shows a
 * hand cursor and enables copying, and pressing it copies a manual login link. Typing into the
 * input submits each non-blank token to the account manager.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
  val jba = LocalAccountManager.current.jba
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  val scope = rememberCoroutineScope()
  // Only the token text survives through rememberSaveable; the loader, layout, colour, cursor and
  // copy flag are plain remember state and reset when this state is recreated.
  var troubleshootToken by rememberSaveable { mutableStateOf(TextFieldValue("")) }
  var showTokenLoader by remember { mutableStateOf(false) }
  // Holds the latest text layout from onTextLayout; both pointer handlers hit-test against it.
  var result by remember { mutableStateOf<TextLayoutResult?>(null) }
  val secondaryAccent = CrystalPalette.Blues.secondaryAccent.current
  val secondaryAccentHover = CrystalPalette.Blues.secondaryAccentHover.current
  // retryText reads this colour while it is built, so changing it on hover recomposes the text
  // with the new span colour.
  var annotatedStringColor by remember { mutableStateOf(secondaryAccent) }
  var cursor by remember { mutableStateOf(PointerIcon.Default) }
  // Passed to CopyToClipboard; it starts true and afterwards follows whether the pointer is over
  // the link span.
  var copyButtonEnabled by remember { mutableStateOf(true) }

  // The two pushes are matched by two pops, so only "Copy link" carries the accent colour and the
  // "copyButton" annotation; the rest of the sentence is plain.
  val retryText = buildAnnotatedString {
    pushStyle(SpanStyle(color = annotatedStringColor))
    pushStringAnnotation("copyButton", "copyButton")
    append(i18n.tr("Copy link"))
    pop()
    pop()
    append(" ")
    append(i18n.tr("and open it in browser to get authorization token"))
  }

  Field(
    paddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      bottom = 0.unit
    ),
    label = {
      CopyToClipboard(copyButtonEnabled) {
        Text(
          text = retryText,
          modifier = Modifier
            .pointerHoverIcon(cursor)
            .onPointerEvent(PointerEventType.Move) { event ->
              val hovered = copyButtonHovered(result, retryText, event.changes.first().position)
              // Every move re-derives all three values, so leaving the span restores the default
              // colour and cursor and disables copying.
              annotatedStringColor = if (hovered) secondaryAccentHover else secondaryAccent
              cursor = if (hovered) PointerIcon.Hand else PointerIcon.Default
              copyButtonEnabled = hovered
            }
            .onPointerEvent(PointerEventType.Press) { event ->
              if (copyButtonHovered(result, retryText, event.changes.first().position)) {
                // Each press over the link calls initiateLogin(manual = true) again and hands its
                // result to copy from the CopyToClipboard content.
                copy(jba.initiateLogin(manual = true))
              }
            },
          onTextLayout = { result = it }
        )
      }
    },
    description = {
      Link(
        text = i18n.tr("Dismiss"),
        enabled = !showTokenLoader,
        onClick = { onTroubleshootEnd() }
      )
    }
  ) {
    // The error flag is scoped to this input content and is cleared on every real text change.
    var tokenError by rememberSaveable { mutableStateOf(false) }
    Input(
      value = troubleshootToken,
      onValueChange = { newValue ->
        if (newValue.text != troubleshootToken.text) {
          // Only text changes count. Moving the cursor or the selection changes the TextFieldValue
          // without resubmitting.
          tokenError = false
          // Blank text clears the error and the loader but is not submitted.
          showTokenLoader = false
          // Blank text clears the error and the loader and is not submitted.
          if (!newValue.text.isBlank()) {
            showTokenLoader = true
            // Each non-blank edit starts its own check, so several checks can be in flight at
            // once.
            scope.launch {
              val accepted = jba.tryHandleIDEToken(newValue.text)
              // troubleshootToken is read when the check finishes, so stale results are dropped.
              // If the user types "ab" and then "abc", the check for "ab" completes after the text
              // became "abc", and its outcome is ignored.
              if (newValue.text == troubleshootToken.text) {
                showTokenLoader = false
                if (accepted) onTroubleshootEnd() else tokenError = true
              }
            }
          }
        }
        troubleshootToken = newValue

      },
      modifier = Modifier.width(TextFieldDefaults.MinWidth),
      placeholder = i18n.tr("Authorization token"),
      isError = tokenError,
    )
    // While a check runs, the loader fades in beside the input; the Dismiss link is disabled for
    // that time.
    FastFadeInOut(
      showTokenLoader,
      Modifier.offset(x = 1.unit).fillMaxHeight().align(Alignment.CenterVertically)
    ) {
      Loader()
    }
  }
}

/**
 * Picks the card for the current account state. The accordion collapses to the troubleshooting
 * card only in the Troubleshooting state. Otherwise three fading cards share one Box, and at most
 * one is visible because the state is exactly one subtype.
 */
@Composable
fun AccountCard(state: SettingsViewState.JetBrainsAccount, model: SettingsViewModel.Accounts, cardModifier: Modifier = Modifier) {
  val i18n = LocalI18n.current

  AccordionSwitch(
    expanded = state !is SettingsViewState.JetBrainsAccount.Troubleshooting,
    collapsedContent = {
      TroubleshootingCard(model::endTroubleshooting)
    },
    expandedContent = {
      Box(modifier = Modifier.fillMaxWidth()) {
        FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggingIn) {
          AuthenticatingCard(model::startTroubleshooting, model::cancelLogin)
        }
        FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedOut) {
          AnonymousCard(model.jbaSignUpUrl.collectAsState().value, model::login, model::onCreateAccountClicked)
        }
        FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedIn) {
          // The repeated type check lets the compiler smart-cast state, so fullName and email can
          // be read. While the card fades out after the state has changed, its content is empty.
          if (state is SettingsViewState.JetBrainsAccount.LoggedIn) {
            Card(
              modifier = cardModifier,
              name = {
                Text(state.fullName)
              },
              description = {
                SecondaryText(text = state.email)
              },
              icon = { size ->
                Avatar(state.fullName, size = size)
              },
              action = {
                Button(
                  text = i18n.tr("Log out"),
                  onClick = model::logout
                )
              }
            )
          }
        }
      }
    }
  )
}

/**
 * Shows the enterprise user's name, optional email, optional logo and company link. Nothing is
 * composed when the state has no account.
 */
@Composable
fun EnterpriseAccountCard(
  state: SettingsViewState.Enterprise,
  onLeaveClick: () -> Unit
) {
  val i18n = LocalI18n.current
  val layoutDirection = LocalLayoutDirection.current
  val account = state.account ?: return
  // An empty full name falls back to the account id. With fullName "" and id "u1", both the name
  // and the avatar use "u1".
  val fullName = account.fullName.ifEmpty { account.id }
  val paddingValues = PaddingValues(
    start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
    top = 0.unit,
    end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
    bottom = 0.unit
  )

  Card(
    name = {
      Text(fullName)
    },
    description = {
      Column {
        // The email line appears only when an email is present; the bottom padding separates it
        // from the company row.
        account.email?.let { email ->
          SecondaryText(modifier = Modifier.padding(bottom = 1.unit), text = email)
        }
        Row {
          // The spacer lives inside the let block, so it is added only together with a logo.
          state.companyLogoUrl?.let {
            ImageFromDataUrl(
              imageContent = DataUrl(it),
              modifier = Modifier.height(2.unit),
              contentDescription = "Company logo"
            )
            Spacer(Modifier.width(1.unit))
          }
          Link(
            text = state.companyName,
            url = state.tbeServerUrl
          )
        }
      }
    },
    contentPadding = paddingValues,
    icon = { size ->
      Avatar(
        fullName,
        size = size
      )
    },
    action = {
      if (state.showLeaveButton) {
        // The Leave button appears only when the state's showLeaveButton flag is set.
        Button(
          text = i18n.tr("Leave…"),
          onClick = onLeaveClick
        )
      }
    }
  )
}

/**
 * Shows the company itself: its name, its server URL as both link text and target, and its logo as
 * the icon. A null logo URL passes null as the image content.
 */
@Composable
fun EnterpriseCompanyCard(
  state: SettingsViewState.Enterprise,
  onLeaveClick: () -> Unit
) {
  val i18n = LocalI18n.current
  val layoutDirection = LocalLayoutDirection.current
  val paddingValues = PaddingValues(
    start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
    top = 0.unit,
    end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
    bottom = 0.unit
  )
  Card(
    name = {
      Text(state.companyName)
    },
    description = {
      Link(
        text = state.tbeServerUrl,
        url = state.tbeServerUrl
      )
    },
    contentPadding = paddingValues,
    icon = { size ->
      ImageFromDataUrl(
        imageContent = state.companyLogoUrl?.let(::DataUrl),
        modifier = Modifier.size(size)
      )
    },
    action = {
      if (state.showLeaveButton) {
        // As on the account card, the Leave button depends on showLeaveButton.
        Button(
          text = i18n.tr("Leave…"),
          onClick = onLeaveClick
        )
      }
    }
  )
}
