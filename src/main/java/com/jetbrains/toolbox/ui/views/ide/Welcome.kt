/*
 * Renders the welcome screen for one installed tool from a WelcomeScreenModel. Welcome collects
 * the model's state and, while a state is present, stacks a tool card, project actions and a
 * project list in a zebra column. ToolCard shows the tool's icon, name and version, an optional
 * Update button and the overflow menu that ToolMenu builds. User actions go to model methods or to
 * the navigator.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.GatewayViewHeadless
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
import com.jetbrains.toolbox.viewmodel.WelcomeScreenViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun Welcome(model: WelcomeScreenModel) {
    GatewayViewHeadless {
        VerticalZebra(spacing = 1.unit) {
            // collectAsState recomposes this block whenever the model's state emits, so the three
            // sections follow the latest state.
            val viewState = model.state.collectAsState()
            viewState.value?.let { state ->
                ToolCard(model, state)
                ProjectActions(model)
                ProjectsList(model, state)
            } ?: run {
                // A null state means there is nothing to show, so instead of rendering sections
                // the screen asks the navigator to go back.
                val navigator = LocalNavigator.current
                navigator.back()
            }
        }
    }
}

@Composable
internal fun ToolCard(model: WelcomeScreenModel, state: WelcomeScreenViewState) {
    val i18n = LocalI18n.current
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 2.unit, top = 2.5.unit, end = 0.25.unit, bottom = 2.5.unit),
        verticalAlignment = Alignment.Top
    ) {
        Image(state.icon?.image, modifier = Modifier.requiredSize(4.75.unit))
        Spacer(Modifier.width(1.5.unit))
        // weight(1f) gives the name and version column all the width left after the icon, spacers
        // and trailing controls, which pushes the button and menu to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(state.toolName, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
            Text(state.toolVersion, fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)
        }
        Spacer(Modifier.width(1.5.unit))
        // The Update button and its spacer appear only when an update is offered; canBeUpdated can
        // still leave the button shown but disabled.
        state.toolUpdate?.let {
            Button(
                i18n.tr("Update"),
                onClick = model::update,
                enabled = state.canBeUpdated,
                primary = true
            )
            Spacer(Modifier.width(0.5.unit))
        }
        ToolMenu(model, state)
    }
}

@Composable
private fun ToolMenu(model: WelcomeScreenModel, state: WelcomeScreenViewState) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val toolVersion = state.toolUpdate
    val toolDowngrade = state.toolDowngrade

    // The entry count depends on state: ten fixed entries plus Uninstall make 11 with no update or
    // downgrade, 13 with an update, and 14 when both an update and a downgrade are offered.
    val items = buildList {
        add(MenuItem("Back", onClick = navigator::back))
        add(MenuSeparator())
        add(MenuItem(i18n.tr("Customize IDE"), onClick = model::customizeIde))
        add(MenuItem(i18n.tr("Plugins"), onClick = model::plugins))
        add(MenuItem(i18n.tr("Learn"), onClick = model::learn))
        add(MenuSeparator())
        add(MenuItem(i18n.tr("Settings"), onClick = model::settings))
        add(MenuItem(i18n.tr("What's new"), onClick = model::whatsNew))
        add(MenuItem(i18n.tr("Other versions"), onClick = model::otherVersions))
        add(MenuSeparator())
        // Update and Skip both show the offered build's version name and are added together or not
        // at all.
        if (toolVersion != null) {
            add(
                MenuItem(
                    text = i18n.tr("Update to {{version}}", "version" to toolVersion.build.version.name),
                    onClick = model::update
                )
            )
            add(
                MenuItem(
                    text = i18n.tr("Skip {{version}}", "version" to toolVersion.build.version.name),
                    onClick = model::skipUpdate
                )
            )
        }
        if (toolDowngrade != null) {
            add(
                MenuItem(
                    text = i18n.tr("Downgrade to {{version}}", "version" to toolDowngrade.build.version.name),
                    onClick = model::downgrade
                )
            )
        }
        // Uninstall is always the last entry and is the only one flagged unsafe.
        add(MenuItem(i18n.tr("Uninstall…"), unsafe = true, onClick = model::uninstall))
    }

    // The vertical ellipsis is the content that opens the menu.
    Menu(items) {
        Text("⋮")
    }
}
