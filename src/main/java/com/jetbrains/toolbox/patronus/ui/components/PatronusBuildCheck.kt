/*
 * Renders one robot check as a collapsible section whose header shows the check's status icon and
 * name. Expanding it shows a separator and a tab strip with one tab per supplied attempt. Each tab
 * body lists the failed tests looked up for that attempt, or a status message when there are none.
 * Each test row has a link icon that calls the UI service, a copy-name button and an exception
 * view. The open or closed state and the selected tab are remembered inside the composable, so
 * they reset when it leaves composition.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntityStatus
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptFailedTestEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntity
import com.jetbrains.toolbox.patronus.ui.LocalPatronusUiService
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Composable lambda that draws the TeamCity image as an icon slot.
 */
val teamCityIcon: (@Composable () -> Unit) = {
    Icon(
        key = JetBrainsImageKeys.teamCity
    )
}


/**
 * Draws a tab label as the icon followed by text indented one unit; the style is the one the tab
 * switch passes to its title lambda.
 */
@Composable
private fun PatronusBuildCheckTabTitle(icon: @Composable () -> Unit, textStyle: TextStyle, text: String) {
    icon()
    Text(
        text,
        modifier = Modifier.padding(start = getUnit(1)),
        style = textStyle
    )
}

/**
 * Tabs follow the order of relevantAttempts, and the last element is selected on first
 * composition.
 */
@Composable
fun PatronusBuildCheck(robotCheckEntity: PatronusRobotCheckEntity, relevantAttempts: List<PatronusRobotCheckAttemptEntity>) {
    var uiService = LocalPatronusUiService.current
    // The section starts collapsed; each header click flips this flag, and CollapsibleColumn shows
    // the body only while it is true.
    var contextMenuExpanded by remember { mutableStateOf(false) }

    CollapsibleColumn(
        titleContent = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = getUnit(0.25)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                PatronusRobotCheckStatusIcon(
                    status = robotCheckEntity.status,
                    modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = getUnit(1), bottom = 0.dp)
                )
                Text(
                    text = robotCheckEntity.name,
                    color = CrystalPalette.General.primaryText.current,
                )
            }
        },
        accessibleContent = robotCheckEntity.name,
        expanded = contextMenuExpanded,
        onHeaderClick = {
            contextMenuExpanded = contextMenuExpanded.not()
        },
    ) {
        Row(
            modifier = Modifier.padding(top = getUnit(1)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The separator is inset by the default field paddings, resolved for the current
            // layout direction, so start and end swap correctly in right-to-left layouts.
            ViewSeparator(
                paddingValues = PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current),
                    top = 0.dp,
                    end = DefaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current),
                    bottom = 0.dp
                )
            )
        }

        // Attempt numbers are shown one-based: an attempt with number 0 is titled "Attempt 1". Its
        // status icon comes first in the label.
        val items = relevantAttempts.map { attempt ->
            TabSwitchItemImpl(
                { style ->
                    PatronusBuildCheckTabTitle(
                        icon = { PatronusRobotCheckAttemptStatusIcon(attempt.status) },
                        text = "Attempt ${attempt.number + 1}",
                        textStyle = style
                    )
                },
                content = {
                    PatronusBuildCheckTabContent(attempt)
                }
            )
        }
        // The initial value is evaluated once, so the selection starts on the last tab (or -1 for
        // an empty list) and does not follow later growth of the list.
        var selectedIndex by remember { mutableStateOf(items.size - 1) }
        // Clamping keeps a stale selection in range: with 3 tabs and a stored index of 5, tab 2 is
        // shown. An empty list must be handled first, because coerceIn(0, -1) throws.
        val shownIndex = if (items.isEmpty()) -1 else selectedIndex.coerceIn(0, items.size - 1)

        // The same padding goes around the tab row and the body, 1.5 units horizontally and 0.15
        // vertically, so both share a left edge.
        val padding = PaddingValues(getUnit(1.5), getUnit(0.15), getUnit(1.5), getUnit(0.15))

        Box(modifier = Modifier.padding(horizontal = 0.dp, vertical = getUnit(1)), contentAlignment = Alignment.TopStart) {
            TabSwitchLayout(topContent = {
                Column(modifier = Modifier.padding(padding)) {
                    // The callback stores the raw index; bounds are enforced only when shownIndex
                    // is computed on the next recomposition.
                    TabSwitchTabRow(
                        items,
                        shownIndex,
                        { index, _ -> selectedIndex = index },
                        modifier = Modifier.fillMaxWidth(),
                        startIndent = getUnit(0),
                        itemSpacing = getUnit(1.5)
                    )
                }
            }) {
                Spacer(modifier = Modifier.height(getUnit(1)))
                Column(modifier = Modifier.padding(padding)) {
                    // Only the selected tab's content lambda is invoked, so the failed-test lookup
                    // runs only for the visible attempt.
                    if (shownIndex >= 0) items[shownIndex].content()
                }
            }
        }
    }
}

/**
 * Shows the failed tests of one attempt in a vertical zebra, each as a horizontal pair of an
 * action column and an exception column.
 */
@Composable
fun PatronusBuildCheckTabContent(entity: PatronusRobotCheckAttemptEntity) {
    var uiService = LocalPatronusUiService.current
    // The lookup by attempt id runs directly in composition without remember, so it repeats on
    // each recomposition of this tab.
    val failedTests = PatronusRobotCheckAttemptFailedTestEntity.getFailedTestForAttempt(entity.id)
    if (failedTests.isNotEmpty()) {
        VerticalZebra(getUnit(1)) {
            for (test in failedTests) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    HorizontalZebra(getUnit(1)) {
                        Column(modifier = Modifier) {
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // The click handler passes the whole attempt entity to the UI
                                // service; the test of this row is not part of the call.
                                TooltipArea(
                                    "Open in TeamCity",
                                    modifier = Modifier
                                        .pointerHoverIcon(PointerIcon.Hand)
                                        .clickable(enabled = true, role = Role.Button) {
                                            uiService.openTestTeamCity(entity)
                                        })
                                {
                                    Icon(painter = painterResource("ic_jira.svg"), contentDescription = null)
                                }
                                // Copies the test name, with "Test name" passed as the button's
                                // label.
                                CopyToClipboardButton(test.name, "Test name")
                            }
                        }
                        Column(modifier = Modifier) {
                            // The exception view gets the test entity and sits in the column
                            // beside the action buttons.
                            PatronusExceptionPresentation(test)
                        }
                    }
                }
            }
        }
    } else
        SecondaryText(
            when (entity.status) {
                // With no failed tests, the message depends on the attempt status. The when is an
                // exhaustive expression over the enum, so a new status will not compile until it
                // gets a message here.
                PatronusRobotCheckAttemptEntityStatus.RUNNING -> "Nothing here... yet"
                PatronusRobotCheckAttemptEntityStatus.SUCCESS -> "Build was successful"
                PatronusRobotCheckAttemptEntityStatus.FAILURE -> "Build failed without any message"
                PatronusRobotCheckAttemptEntityStatus.CANCELED -> "Build was canceled"
            }
        )
}
