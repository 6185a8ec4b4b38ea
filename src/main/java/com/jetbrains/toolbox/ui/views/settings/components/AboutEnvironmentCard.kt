/*
 * Renders a settings card describing the machine: a header with a link that triggers log
 * collection, then a vertical list of entries for operating system, CPU and memory, disk storage
 * and agent build. Every entry goes through one shared row helper that places an icon beside text
 * and lines them up on the text baseline. Texts are localized through the I18n taken from the
 * composition. The CPU and storage rows add a warning icon with a tooltip when their info carries
 * a low-resource warning. All data comes from the AboutEnvironmentState passed in, and the card
 * keeps no state beyond remembered strings.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.AgentInfo
import com.jetbrains.toolbox.viewmodel.settings.CoreInfo
import com.jetbrains.toolbox.viewmodel.settings.OsInfo
import com.jetbrains.toolbox.viewmodel.settings.StorageInfo

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun AboutEnvironmentCard(
    state: AboutEnvironmentState,
    onShowLogFilesClick: () -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The caller owns what "Collect logs" does; the header only forwards the click.
        Header(onShowLogFilesClick = onShowLogFilesClick)
        AboutEnvironmentEntryList(state)
    }
}

@Composable
private fun Header(modifier: Modifier = Modifier, onShowLogFilesClick: () -> Unit) {
    val i18n = LocalI18n.current
    HorizontalZebra(
        modifier = modifier
            .padding(horizontal = 1.unit, vertical = 0.5.unit),
        spacing = 1.unit
    ) {
        Text(text = i18n.tr("About environment"))
        Link(text = i18n.tr("Collect logs"), onClick = onShowLogFilesClick)
    }
}

@Composable
private fun AboutEnvironmentEntryList(state: AboutEnvironmentState) {
    VerticalZebra(
        modifier = Modifier
            .padding(horizontal = 2.unit, vertical = 1.5.unit),
        spacing = 1.unit
    ) {
        // This call order fixes the on-screen order: OS, CPU, storage, agent.
        AboutOsEntry(state.os)
        AboutCoreEntry(state.core)
        AboutStorageEntry(state.storage)
        AboutAppEntry(state.agent)
    }
}

@Composable
private fun AboutOsEntry(osInfo: OsInfo) {
    // The OS name is trimmed so stray whitespace in presentableName does not show in the row.
    AboutEnvironmentEntry(icon = {
        Icon(key = getIcon(osInfo.type), modifier = it)
    }, text = {
        Text(text = osInfo.presentableName.trim(), modifier = it)
    })
}

@Composable
private fun AboutCoreEntry(coreInfo: CoreInfo) {
    val i18n = LocalI18n.current

    AboutEnvironmentEntry(icon = {
        Icon(key = GenericImageKeys.cpu, contentDescription = null, modifier = it)
    }, text = {
        val text = remember(coreInfo) {
            buildString {
                // A blank arch is dropped together with its separator: arch "x86_64", 8 cores and
                // no RAM gives "x86_64 • 8 cores", while a blank arch gives just "8 cores".
                if (coreInfo.cpuArch.isNotBlank()) {
                    append(
                        i18n.tr(
                            "{{cpuArch}}",
                            "cpuArch" to coreInfo.cpuArch
                        )
                    )
                    append(" • ")
                }
                // trn chooses the form from cpuCores, so 1 yields "1 core" and 8 yields "8 cores"
                // in the source strings.
                append(
                    i18n.trn(
                        text = "{{count}} core",
                        plural = "{{count}} cores",
                        n = coreInfo.cpuCores,
                        "count" to coreInfo.cpuCores.toString()
                    )
                )
                // RAM is optional; when ramBytes is null, neither the separator nor the RAM part
                // is appended.
                coreInfo.ramBytes?.also {
                    append(" • ")
                    append(
                        i18n.tr(
                            "{{ramInBytes}} RAM",
                            "ramInBytes" to humanFileSize(it)
                        )
                    )
                }
            }
        }
        Text(text = text, modifier = it)
        if (coreInfo.lowResourceWarning != null) {
            // The warning sits in the same text slot, after the label, with the warning message
            // shown as the icon's tooltip.
            TooltipArea(text = coreInfo.lowResourceWarning) {
                Icon(key = GenericImageKeys.warning, contentDescription = null)
            }
        }
    })
}

@Composable
private fun AboutStorageEntry(storageInfo: StorageInfo) {
    val i18n = LocalI18n.current

    // Unlike the CPU row, this text is not remembered and is formatted again on each composition,
    // with both byte counts passed through humanFileSize.
    AboutEnvironmentEntry(
        icon = {
            Icon(key = GenericImageKeys.folder, contentDescription = null, modifier = it)
        },
        text = {
            Text(
                text = i18n.tr(
                    "{{count}} available out of {{total}}",
                    "count" to humanFileSize(
                        storageInfo.availableBytes
                    ),
                    "total" to humanFileSize(
                        storageInfo.totalBytes
                    )
                ), modifier = it
            )
            if (storageInfo.lowResourceWarning != null) {
                TooltipArea(text = storageInfo.lowResourceWarning) {
                    Icon(key = GenericImageKeys.warning, contentDescription = null)
                }
            }
        }
    )
}

@Composable
private fun AboutAppEntry(agentInfo: AgentInfo) {
    val i18n = LocalI18n.current

    AboutEnvironmentEntry(icon = {
        Icon(key = GenericImageKeys.information, contentDescription = null, modifier = it)
    }, text = {
        val text = remember(agentInfo) {
            // Remembered per agentInfo, so the translation runs again only when the build info
            // changes.
            i18n.tr("Agent {{buildNumber}}", "buildNumber" to agentInfo.build)
        }
        Text(text = text, modifier = it)
    })
}


/**
 * Callers must apply the Modifier they receive to their content, or the baseline alignment below
 * has no effect.
 */
@Composable
private fun AboutEnvironmentEntry(icon: @Composable (Modifier) -> Unit, text: @Composable (Modifier) -> Unit) {
    HorizontalZebra(spacing = 0.75.unit) {
        // The icon has no text baseline of its own, so it is wrapped to take part in baseline
        // alignment with the text that gets alignByBaseline.
        alignedByBaseline {
            icon(Modifier)
        }
        text(Modifier.alignByBaseline())
    }
}

private fun getIcon(type: OS.Type): ImageKey {
    // The when is used as a value, so the compiler requires it to cover every OS.Type, and a new
    // type forces this mapping to be updated.
    return when (type) {
        OS.Type.Windows -> ThirdPartyImageKeys.windows
        // macOS shares the Linux icon
        OS.Type.Linux,
        OS.Type.Mac,
        -> ThirdPartyImageKeys.linux
    }
}
