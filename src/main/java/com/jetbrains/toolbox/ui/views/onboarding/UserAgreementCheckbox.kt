/*
 * Renders a checkbox bound to the view model's accepted flag, with a label link that calls
 * onViewUserAgreement; when the state is not valid, the label, link and box outline turn the
 * status red.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel

import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.outline
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.ThemeColor

@Composable
fun UserAgreementCheckbox(viewModel: EndUserAgreementViewModel, onViewUserAgreement: () -> Unit) {
  val i18n = LocalI18n.current
  // Collecting the state flow recomposes this view on each new state, so the colors and the
  // checked mark follow the view model.
  val state by viewModel.state.collectAsState()
  val errorColor = CrystalPalette.Statuses.red.current
  val textColor = if (state.valid) LocalContentColor.current else errorColor
  Checkbox(
      {
        Spacer(Modifier.width(1.unit))

        // Overriding both styles gives the plain label and the link one color, and keeps the link
        // underlined so it still reads as a link when red.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(color = textColor),
            LocalLinkStyle provides LocalLinkStyle.current.copy(ThemeColor(textColor), ThemeColor(textColor), TextDecoration.Underline),
        ) {
          // The link tags sit inside the translated string, so TaggedText finds the clickable span
          // after translation.
          val text = i18n.tr("Agree to the [link]JetBrains User Agreement[/link]")
          TaggedText(text,
              onLinkClick = { onViewUserAgreement() }
          )
        }
      },
      checked = state.accepted,
      checkboxModifier = if (state.valid) Modifier else Modifier.outline(errorColor),
      onCheckedChange = viewModel::setAccepted)
}
