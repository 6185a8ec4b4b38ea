/*
 * Builds the region picker for the settings screen on top of the crystal Select component. Every
 * UIRegion except NOT_SPECIFIED is listed under a translated "Region" heading, NOT_SPECIFIED sits
 * alone in a second section, and a third section holds an explanatory note whose link opens the
 * documentation page. Each region is turned into a SelectItem by asSelectItem, which chooses per
 * entry between the collapsed selected rendering and a checkmarked list row. The new choice is
 * only reported through onRegionChange, so the caller must feed it back as selectedRegion.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SelectSectionTitle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.selectItems
import com.jetbrains.toolbox.ui.views.onboarding.ListItemWithCheckmark
import org.jetbrains.crystal.TaggedText

@Composable
fun RegionSelect(
    selectedRegion: UIRegion,
    onRegionChange: (UIRegion) -> Unit,
    renderSelectedValue: @Composable (UIRegion) -> Unit = { DefaultRegionSelected(it) },
) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current

    val items = selectItems {
        section(i18n.tr("Region")) {
            // NOT_SPECIFIED is filtered out so it does not appear twice, since the next section
            // adds it on its own; the remaining entries keep enum declaration order.
            items(
                UIRegion.entries.filter { it != UIRegion.NOT_SPECIFIED }.map {
                    it.asSelectItem(
                        i18n,
                        it == selectedRegion,
                        renderSelectedValue
                    )
                }
            )
        }
        section {
            item(
                UIRegion.NOT_SPECIFIED.asSelectItem(i18n, UIRegion.NOT_SPECIFIED == selectedRegion, renderSelectedValue)
            )
        }
        // accessibleContent repeats the note without the [url] tags, so assistive text carries no
        // markup, while TaggedText makes the tagged word clickable.
        section {
            item(
                SelectSectionTitle(
                    accessibleContent = i18n.tr("Select a region to ensure that licensing, JetBrains Marketplace, and other region-specific features and links work correctly. See the documentation for details.")
                ) {
                    TaggedText(
                        i18n.tr("Select a region to ensure that licensing, JetBrains Marketplace, and other region-specific features and links work correctly. See the [url]documentation[/url] for details."),
                        onLinkClick = {
                            uriHandler.openUri("https://docs.example/app-region")
                        },
                    )
                }
            )
        }
    }

    // selectedValue decides which item is shown in its selected form, and maxHeight caps the
    // control at 52 units.
    Select(
        items = items,
        selectedValue = selectedRegion,
        maxHeight = 52.unit,
        onSelectedChange = onRegionChange
    )
}

// The selected entry is drawn with renderSelectedValue, list entries with a checkmark for the current region.
private fun UIRegion.asSelectItem(
    i18n: I18n,
    isCurrent: Boolean,
    renderSelectedValue: @Composable (UIRegion) -> Unit,
): SelectItem<UIRegion> =
    SelectItem(
        value = this,
        accessibleContent = this.title.localize(i18n),
    ) { isSelected ->
        if (isSelected) {
            // isSelected comes from Select, while isCurrent was computed from selectedRegion when
            // the item was built.
            renderSelectedValue(this)
        } else {
            RegionListItem(this, isCurrent)
        }
    }

@Composable
private fun RegionListItem(
    region: UIRegion,
    selected: Boolean,
) {
    val i18n = LocalI18n.current

    ListItemWithCheckmark(region.title.localize(i18n), selected)
}

@Composable
internal fun DefaultRegionSelected(
    region: UIRegion,
) {
    // Default collapsed view shows only the localized title, with no checkmark.
    Text(region.title.localize(LocalI18n.current))
}
