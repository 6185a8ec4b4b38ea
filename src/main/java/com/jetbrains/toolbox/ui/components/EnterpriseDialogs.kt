/*
 * Shows the Toolbox enterprise modal dialogs from two view models, with at most one on screen at a
 * time. The update view model's state flow and the license view model's display flag are collected
 * as Compose state, so the UI recomposes whenever either emits. A non-null update state shows the
 * update dialog; only when it is null can the license-limit dialog appear. The update dialog draws
 * a full-window scrim, then a centred surface holding a custom layout that spaces the title, text
 * and optional notice by fixed baseline distances, followed by optional action buttons.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Only horizontal insets are set here because vertical spacing between blocks comes from the
 * baseline constants below.
 */
private val TitlePadding = Modifier.padding(start = 24.dp, end = 24.dp)
private val TextPadding = Modifier.padding(start = 24.dp, end = 24.dp)
private val NoticePadding = Modifier.padding(start = 24.dp, end = 24.dp)

// The distance between a baseline of a first title line and top of dialog
internal val TitleBaselineDistanceFromTop = 40.sp

// The distance between a baseline of a last title line and a baseline of first body line
internal val TextBaselineDistanceFromTitle = 36.sp

// The distance between a baseline of a first notice line and a baseline of last body line
internal val NoticeBaselineDistanceFromText = 30.sp

/**
 * Scrim colour behind the update dialog, resolved for the active theme through `.current` at
 * composition.
 */
private val DialogBackgroundColor = ThemeColor(
    CrystalPalette.Grays.white93,
    CrystalPalette.Grays.black60
)

@Composable
fun EnterpriseDialogs(
    versionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
    licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel
) {
    // collectAsState turns each flow into state, so a new emission recomposes this function and
    // can swap which dialog is shown.
    val versionUpdateDialogState by versionUpdateDialogViewModel.state.collectAsState()
    val shouldLicenseDialogBeDisplayed by licenseLimitDialogViewModel.shouldBeDisplayed.collectAsState()

    versionUpdateDialogState?.let {
        // Each callback is remembered and keyed on its view model, so recompositions keep the same
        // lambda instance unless the view model itself changes.
        ToolboxUpdateDialog(
            title = it.title,
            text = it.text,
            notice = it.notice,
            actionsEnabled = it.actionsEnabled,
            hasActions = it.hasActions,
            hasUpdateAction = it.hasUpdateAction,
            hasPostponeAction = it.hasPostponeAction,
            onUpdate = remember(versionUpdateDialogViewModel) { { versionUpdateDialogViewModel.update() } },
            onRemindLater = remember(versionUpdateDialogViewModel) { { versionUpdateDialogViewModel.remindLater() } }
        )
    }

    // The update dialog takes priority, so the license notice waits until the update state goes
    // back to null.
    if (versionUpdateDialogState == null && shouldLicenseDialogBeDisplayed)
        LicenseLimitDialog(remember(licenseLimitDialogViewModel) { { licenseLimitDialogViewModel.hide() } })
}

@Composable
private fun LicenseLimitDialog(onOk: () -> Unit) {
    val i18n = LocalI18n.current
    // rememberUpdatedState lets the click lambda given to Dialog always call the latest onOk, even
    // if Dialog holds on to the first lambda it received.
    val currentOnOk by rememberUpdatedState(onOk)
    Dialog(i18n.tr("OK"), { currentOnOk() }) {
        Text(i18n.tr("Your organization has fewer licenses for IDE Provisioner than the number of configured users. The Toolbox App is currently operating in restricted mode, you cannot update or install IDEs. Reach out to your administrator for further assistance."))
    }
}

@Composable
private fun ToolboxUpdateDialog(
    title: String,
    text: String,
    notice: String?,
    actionsEnabled: Boolean,
    hasActions: Boolean,
    hasUpdateAction: Boolean,
    hasPostponeAction: Boolean,
    onUpdate: () -> Unit,
    onRemindLater: () -> Unit
) {
    val i18n = LocalI18n.current
    val windowSize = LocalWindowDescriptor.current.size
    // The width cap steps down with the window: a 650dp window gives 580dp, 520dp gives 440dp, and
    // anything under 480dp gives 320dp.
    val maxWidth = when {
        windowSize.width >= 600.dp -> 580.dp
        windowSize.width >= 480.dp -> 440.dp
        else -> 320.dp
    }
    val currentOnUpdate by rememberUpdatedState(onUpdate)
    val currentOnRemindLater by rememberUpdatedState(onRemindLater)

    Box {
        // An empty pointerInput still makes the scrim a hit-test target, so clicks over the scrim
        // stop at this layer rather than reaching content drawn beneath it.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .background(DialogBackgroundColor.current)
                .pointerInput(Unit) {}
        )

        // requiredWidthIn ignores the parent's width constraints and caps the dialog at maxWidth;
        // the shadow and the surface share the same shape so their outlines match.
        Surface(
            modifier = Modifier
                .shadow(1.25.unit, DialogShape())
                .align(Alignment.Center)
                .requiredWidthIn(min = 0.dp, max = maxWidth),
            shape = DialogShape(),
            color = DialogColors.background,
            contentColor = DialogColors.content,
        ) {
            Column {
                AlertDialogBaselineLayout(
                    title = { Text(title) },
                    text = { Text(text) },
                    notice = notice?.let { { Text(it) } }
                )

                // Without actions, a 3-unit spacer takes the row's place and supplies the bottom
                // margin, since the baseline layout adds none below its last block.
                if (hasActions) {
                    Row(
                        modifier = Modifier.padding(start = 3.unit, end = 3.unit, top = 3.unit, bottom = 3.unit),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (hasUpdateAction) {
                            Button(
                                text = i18n.tr("Update"),
                                enabled = actionsEnabled,
                                primary = true,
                                onClick = { currentOnUpdate() }
                            )
                        }
                        if (hasPostponeAction) {
                            // The gap is emitted with the postpone button, so when there is no
                            // update button the row starts with a 1-unit gap.
                            Spacer(Modifier.width(1.unit))
                            Button(
                                text = i18n.tr("Remind me tomorrow"),
                                enabled = actionsEnabled,
                                primary = false,
                                onClick = { currentOnRemindLater() }
                            )
                        }
                    }
                } else {
                    Spacer(Modifier.height(3.unit))
                }
            }
        }
    }
}

/**
 * weight(1f, fill = false) measures this block after its unweighted siblings, so the button row
 * keeps its height and the text block gets at most the remaining space.
 */
@Composable
private fun ColumnScope.AlertDialogBaselineLayout(
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    notice: @Composable (() -> Unit)?
) {
    Layout(
        {
            Box(modifier = TitlePadding.layoutId("title").align(Alignment.Start)) {
                title()
            }
            Box(modifier = TextPadding.layoutId("text").align(Alignment.Start)) { text() }
            if (notice != null) {
                Box(modifier = NoticePadding.layoutId("notice").align(Alignment.Start)) { notice() }
            }
        },
        modifier = Modifier.weight(1f, fill = false),
        measurePolicy = remember {
            MeasurePolicy { measurables, constraints ->
                fun Placeable.baselineOf(line: AlignmentLine, fallback: Int): Int =
                    this[line].takeIf { it != AlignmentLine.Unspecified } ?: fallback

                // Zeroing minHeight measures each block at its natural height instead of
                // stretching it to the column's minimum.
                val itemConstraints = constraints.copy(minHeight = 0)
                val titlePlaceable = measurables.first { it.layoutId == "title" }.measure(itemConstraints)
                val textPlaceable = measurables.first { it.layoutId == "text" }.measure(itemConstraints)
                val noticePlaceable = measurables.firstOrNull { it.layoutId == "notice" }?.measure(itemConstraints)

                // Each block's first baseline is placed at a fixed distance below the previous block's last baseline
                val titleY = TitleBaselineDistanceFromTop.roundToPx() - titlePlaceable.baselineOf(FirstBaseline, 0)
                // Example at density 1 and font scale 1: a title with first baseline 15 gets
                // titleY = 40 - 15 = 25; if its last baseline is 15 and the body's first baseline
                // is 15, textY = 25 + 15 + 36 - 15 = 61.
                val textY = titleY + titlePlaceable.baselineOf(LastBaseline, titlePlaceable.height) +
                    TextBaselineDistanceFromTitle.roundToPx() - textPlaceable.baselineOf(FirstBaseline, 0)
                // With no notice, its baseline term falls back to 0 and noticeY is never used,
                // because the height and placement below skip it.
                val noticeY = textY + textPlaceable.baselineOf(LastBaseline, textPlaceable.height) +
                    NoticeBaselineDistanceFromText.roundToPx() - (noticePlaceable?.baselineOf(FirstBaseline, 0) ?: 0)

                // Every block is placed at x = 0, so the layout is as wide as its widest block.
                val layoutWidth = maxOf(titlePlaceable.width, textPlaceable.width, noticePlaceable?.width ?: 0)
                // The height ends exactly at the bottom of the last block, either the notice or
                // the text.
                val layoutHeight = noticePlaceable?.let { noticeY + it.height } ?: (textY + textPlaceable.height)

                layout(layoutWidth, layoutHeight) {
                    titlePlaceable.place(0, titleY)
                    textPlaceable.place(0, textY)
                    noticePlaceable?.place(0, noticeY)
                }
            }
        }
    )
}
