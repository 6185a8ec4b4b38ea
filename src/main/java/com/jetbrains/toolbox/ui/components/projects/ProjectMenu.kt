/*
 * Builds menu item lists for a project's context menu. openWithMenuItems produces a bold read-only
 * "Open with:" header followed by one row per launch method. The first method is treated as the
 * current default: it is drawn dimmed with a checkmark and gets no click handler. Clicking any
 * other installed-tool row hands its id to the SafeProjectLauncher as the project's custom launch
 * method. delimited joins several such lists, dropping empty ones and putting a MenuSeparator
 * between the remaining groups.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.tools.model.ProjectId
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.projects.InstalledToolLaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.geometry.unit

/**
 * With zero or one launch method there is no choice to offer, so the result is empty. With three
 * methods the result holds four items: the header plus three rows.
 */
fun openWithMenuItems(
    projectId: ProjectId,
    launchMethods: List<LaunchMethodViewState>,
    projectLauncher: SafeProjectLauncher,
    i18n: I18n
): List<MenuItem> =
    if (launchMethods.size <= 1) emptyList() else {
        // The same translated string serves as accessible content and as the visible bold header,
        // and the item is read-only.
        listOf(MenuItem(readOnly = true, accessibleContent = i18n.tr("Open with:")) { Text(i18n.tr("Open with:"), fontWeight = FontWeight.Bold) })
            .plus(
                launchMethods.mapIndexed { index, launchMethod ->
                    val isDefaultSelected = index == 0
                    // Only non-default installed tools can be picked as the project's launch method
                    MenuItem(
                        onClick = if (!isDefaultSelected && launchMethod is InstalledToolLaunchMethodViewState) {
                            {
                                // Only the launch method's id is passed, keyed by the project this
                                // menu was built for.
                                projectLauncher.setCustomLaunchMethod(projectId, launchMethod.launchMethodId.id)
                            }
                        } else {
                            // Without a click handler, the default row and rows that are not
                            // installed tools are shown but trigger nothing.
                            null
                        },
                        accessibleContent = launchMethod.name
                    ) {
                        Image(
                            launchMethod.icon,
                            "Icon",
                            Modifier.size(3.unit),
                            alpha = if (isDefaultSelected) ContentAlpha.medium else 1f
                        )
                        Spacer(Modifier.width(1.unit))
                        // The fixed 192dp width keeps the trailing checkmark column aligned across
                        // rows regardless of name length.
                        Text(text = launchMethod.name,
                            modifier = Modifier.requiredWidth(192.dp))
                        Spacer(Modifier.width(1.unit))

                        val iconModifier = Modifier.size(2.unit)
                        if (isDefaultSelected) {
                            Icon(GenericImageKeys.checkmark, "Selected", modifier = iconModifier)
                        } else {
                            // An empty spacer of the checkmark's size keeps non-default rows the
                            // same width as the default row.
                            Spacer(iconModifier)
                        }
                    }
                }
            )
    }

/**
 * Empty lists are filtered out before folding, so the index counts only non-empty groups and no
 * leading separator appears. For example, delimited(a, emptyList(), b) gives a, separator, b, and
 * all-empty input gives an empty list.
 */
fun delimited(vararg items: List<MenuItem>): List<MenuItem> =
    items.asList()
        .filter { it.isNotEmpty() }
        .foldIndexed(emptyList()) { index, acc, current ->
            if (index != 0) {
                acc + listOf(MenuSeparator()) + current
            } else {
                acc + current
            }
        }
