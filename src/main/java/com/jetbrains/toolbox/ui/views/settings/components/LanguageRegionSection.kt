/*
 * Renders the language and region rows of the appearance settings from a
 * SettingsViewState.Appearance snapshot. The state is only read here, and each selection goes back
 * through a SettingsViewModel.Appearance callback, so the rows show a new value only once new
 * state arrives. A help bubble appears beside the language picker only for community-supported
 * languages.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.contextHelpSize
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Suppress("FunctionNaming")
@Composable
fun LanguageRegionSection(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
	val direction = LocalLayoutDirection.current
	val uriHandler = LocalUriHandler.current
	val i18n = LocalI18n.current

	// The top padding is zero. The end padding reuses the start value computed for the current
	// layout direction, so both sides are equal.
	Field(
		paddings = PaddingValues(
			start = DefaultFieldPaddings.calculateStartPadding(direction),
			top = 0.unit,
			end = DefaultFieldPaddings.calculateStartPadding(direction),
			bottom = DefaultFieldPaddings.calculateBottomPadding()
		)
	) {

		// The row height is pinned to contextHelpSize, so it stays the same whether or not the
		// help icon is shown.
		HorizontalZebra(1.unit, Modifier.height(contextHelpSize), Alignment.CenterVertically) {

			Label(i18n.tr("Language:"))

			LanguageSelect(
				languages = state.supportedLanguages,
				selectedLanguage = state.language,
				onLanguageSelect = model::onLanguageChange,
			)

			// The help fades in or out whenever the selected language's isCommunity flag changes.
			FastFadeInOut(state.language.isCommunity) {
				ContextHelp(
					contentDescription = i18n.tr("More on community-driven translations")
				) {
					// The [url] tagged span becomes a clickable link, and clicks are passed to the
					// platform URI handler.
					TaggedText(
						text = i18n.tr("The translation into this language is supported by the Toolbox App user community. Untranslated interface text appears in English. If you encounter errors, inconsistencies, or would like to help the community with this translation, please [url]https://youtrack.jetbrains.com/issue/TBX-8334|reach out[/url] to us."),
						onLinkClick = uriHandler::openUri,
					)
				}
			}
		}
	}

	// This row uses Field's default paddings and has no fixed height. The label aligns with the
	// select by baseline.
	Field {
		HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
			Label(i18n.tr("Region:"), modifier = Modifier.alignByBaseline())
			RegionSelect(
				selectedRegion = state.region,
				onRegionChange = model::onRegionChange,
			)
		}
	}
}
