/*
 * Builds a language dropdown that sorts the given languages into official, community and internal
 * sections and reports the user's pick through onLanguageSelect. Each language becomes a select
 * item. The caller can change how the chosen value is drawn in the closed field, while list rows
 * show a checkmark on the current language.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.selectItems
import com.jetbrains.toolbox.ui.views.onboarding.ListItemWithCheckmark

@Composable
fun LanguageSelect(
  languages: List<UILanguage>,
  selectedLanguage: UILanguage,
  onLanguageSelect: (UILanguage) -> Unit,
  renderSelectedValue: @Composable (UILanguage) -> Unit = { language -> LanguageListItem(language, false) }
) {
  val i18n = LocalI18n.current

  val officialLanguages = mutableListOf<SelectItem<UILanguage>>()
  val internalLanguages = mutableListOf<SelectItem<UILanguage>>()
  val communityLanguages = mutableListOf<SelectItem<UILanguage>>()

  languages.forEach { language ->
    val list = when {
      // Internal is tested before community, so a language flagged as both appears only under
      // internal translations.
      language.isInternal -> internalLanguages
      language.isCommunity -> communityLanguages
      else -> officialLanguages
    }
    // The checkmark depends on equality with selectedLanguage as passed in.
    list += language.asSelectItem(i18n, language == selectedLanguage, renderSelectedValue)
  }

  // Sections always come in the order official, community, internal. Input order is kept within
  // each section.
  Select(
    items = selectItems {
      section(i18n.tr("Language")) {
        items(officialLanguages)
      }
      section(i18n.tr("Community translations")) {
        items(communityLanguages)
      }
      section(i18n.tr("Internal translations")) {
        items(internalLanguages)
      }
    },
    selectedValue = selectedLanguage,
    maxHeight = 46.unit,
    onSelectedChange = onLanguageSelect
  )
}

private fun UILanguage.asSelectItem(
  i18n: I18n,
  isCurrent: Boolean,
  renderSelectedValue: @Composable (UILanguage) -> Unit
) = SelectItem(
  value = this,
  accessibleContent = when {
    // Only community languages get the suffixed accessible label. All others use their plain
    // title.
    isCommunity -> i18n.tr("{{languageName}} by community", "languageName" to title)
    else -> title
  },
  content = { selected ->
    when {
      // When Select asks for the selected rendering, the caller's renderer is used. The default
      // draws the same row without a checkmark.
      selected -> renderSelectedValue(this)
      else -> LanguageListItem(this, isCurrent)
    }
  }
)

@Composable
private fun LanguageListItem(language: UILanguage, isCurrent: Boolean) {
  ListItemWithCheckmark(language.title, isCurrent)
}
