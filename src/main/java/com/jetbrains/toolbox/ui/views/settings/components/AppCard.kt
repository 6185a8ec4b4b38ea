/*
 * Renders the settings card for the Toolbox App itself: the title, the build date with the build
 * number in a tooltip, a copy-to-clipboard button, a button that reports log-file requests to the
 * caller, and an optional what's-new link. Hover state is set by the card's hoverable modifier and
 * drives the fade of the copy button. The links slot gets content only when an update is available
 * and has what's-new data; otherwise it receives null.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.WhatsNewInAppLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState

import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.datetime.toJavaInstant

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AppCard(state: AppVersionState, updates: SelfUpdateViewState, padding: PaddingValues? = PaddingValues(), onShowLogFilesClick: () -> Unit) {
    val i18n = LocalI18n.current
    // Remembered across recompositions and set only by the hover enter and exit callbacks below,
    // so the copy button fades in and out with the pointer.
    var isHovered by remember { mutableStateOf(false) }
    // The same suffix goes on the title and the tooltip, giving for example "Toolbox App EAP" on
    // EAP builds and plain "Toolbox App" otherwise.
    val eap = if (Build.isEAP) " EAP" else ""

    // A null padding falls back to empty PaddingValues, so passing null behaves the same as using
    // the default.
    Card(
        modifier = Modifier.hoverable(onEnter = { isHovered = true }, onExit = { isHovered = false }),
        contentPadding = padding ?: PaddingValues(),
        name = {
            Text("Toolbox App$eap")
        },
        description = {
            Row(
                modifier = Modifier.heightIn(COPY_BUTTON_SIZE),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TooltipArea(text = "${state.buildNumber}$eap") {
                    // The build date is shown in the system default time zone with a 24-hour clock
                    // and a zone name, following the pattern "MMM d, yyyy HH:mm:ss z".
                    SecondaryText(
                        DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm:ss z")
                            .format(state.buildDate.toJavaInstant().atZone(ZoneId.systemDefault()))
                    )
                }
                Spacer(Modifier.width(0.5.unit))
                // The copy button is only shown while the card is hovered
                FastFadeInOut(isHovered) {
                    CopyToClipboardButton(
                        state.buildTextToCopy,
                        contentDescription = "Copy Toolbox App version to clipboard",
                        tint = CrystalPalette.General.secondaryText.current
                    )
                }
            }
        },
        action = {
            Button(i18n.tr("Show log files"), onClick = onShowLogFilesClick)
        },
        links = if (updates.updateAvailable && updates.whatsNew != null) {
            {
                // Both checks must pass to build this lambda. If either fails, null goes to the
                // links slot instead of a lambda.
                WhatsNewInAppLink(updates)
            }
        } else null,
    )
}
