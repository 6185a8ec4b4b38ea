/*
 * Renders an installed tool's install location as a form field. The field shows a label, the
 * display path as text, a trailing button that copies the full path, and a description area. That
 * area holds an optional "Show…" link and an optional error message. All data comes from one
 * InstallLocation view state, and platform services come from composition locals.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.io.File
import okio.Path.Companion.toPath
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun InstallLocationField(
    installLocation: InstalledToolSettingsViewState.InstallLocation
) {
    // These locals are read once in composition because the click handlers below are plain
    // callbacks that capture them.
    val i18n = LocalI18n.current
    val osIntegration = LocalOsIntegration.current
    val uriHandler = LocalUriHandler.current
    val layoutDirection = LocalLayoutDirection.current

    // The end padding reuses the direction-aware start value, so the left and right insets match
    // in both layout directions. The top padding is zeroed.
    Field(
        paddings = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            bottom = DefaultFieldPaddings.calculateBottomPadding(),
            end = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        ),
        label = { Label(i18n.tr("Installation location")) },
        trailingAction = {
            CopyToClipboardButton(
                textToCopy = installLocation.fullPath,
                contentDescription = i18n.tr("Copy path to clipboard"),
            )
        },
        description = {
            if (installLocation.displayShowButton) {
                Link(i18n.tr("Show\u2026")) {
                    // The link opens fullPath, not displayPath, after turning the string into an
                    // okio Path.
                    osIntegration.openPath(installLocation.fullPath.toPath())
                }
            }
            installLocation.errorMessage?.let { errorMessage ->
                CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(color = CrystalPalette.Statuses.yellow.current)) {
                    // The surrounding provider turns the error text yellow, and any link clicks in
                    // it go to the URI handler.
                    TaggedText(
                        text = errorMessage,
                        onLinkClick = uriHandler::openUri,
                    )
                }
            }
        }
    ) {
        // displayPath goes through breakable with the platform separator, and the text stays at
        // least COPY_BUTTON_SIZE tall.
        Text(
            text = installLocation.displayPath.breakable(File.separatorChar),
            modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE)
        )
    }
}
