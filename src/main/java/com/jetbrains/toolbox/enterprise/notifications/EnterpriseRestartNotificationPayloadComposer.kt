/*
 * Turns enterprise tool updates into restart notification payloads for an IDE.
 * composeNotificationPayload sends an update to a builder that derives a forced flag, a caption,
 * newline-separated detail sentences and plain id lists, all from the same nullable collections. A
 * clearing gets fixed text and empty lists instead. composeOldNotificationPayload builds a
 * separate IntelliJApiNotification shape from the same input, and appendDetail keeps the detail
 * lines joined without a leading newline.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.DisabledPluginValue
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationKind
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.RequiredPluginValue
import com.jetbrains.toolbox.enterprise.VmOptionValue
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * The only state is the translator, so calls share nothing and may come in any order.
 */
class EnterpriseRestartNotificationPayloadComposer(private val i18n: I18n) {
    fun composeNotificationPayload(
        updates: EnterpriseToolUpdates
    ): EnterpriseRestartNotificationPayload {
        // Each update subtype goes to its own builder: an update to composeUpdatePayload, a
        // clearing to composeClearingPayload.
        return when(updates) {
            is EnterpriseToolUpdates.Update -> composeUpdatePayload(updates)
            is EnterpriseToolUpdates.Clearing -> composeClearingPayload()
        }
    }

    private fun composeUpdatePayload(updates: EnterpriseToolUpdates.Update): EnterpriseRestartNotificationPayload {
        // The flag ends up true if any single entry in the four lists is forced, and null lists
        // add nothing. For example, two unforced VM options plus one forced required plugin still
        // give FORCE_RESTART.
        var force = false
        updates.vmOptions?.forEach { force = force or (it.provisionMode.isForced) }
        updates.disabledPlugins?.forEach { force = force or (it.forced) }
        updates.notDisabledPlugins?.forEach { force = force or (it.forced) }
        updates.requiredPlugins?.forEach { force = force or (it.enterpriseSetting.forced) }


        // These flags treat null and empty the same way, so an empty list never affects the
        // caption or the details.
        val hasVmOptions = !updates.vmOptions.isNullOrEmpty()
        val hasPredefinedVmOptions = !updates.predefinedVmOptions.isNullOrEmpty()
        val hasDisabledPlugins = !updates.disabledPlugins.isNullOrEmpty()
        val hasNotDisabledPlugins = !updates.notDisabledPlugins.isNullOrEmpty()
        val hasRequiredPlugins = !updates.requiredPlugins.isNullOrEmpty()

        // Only add and remove operations are joined. An option that is neither still counts toward
        // hasVmOptions and force, but it appears in no detail text.
        val updatedVmOptions = updates.vmOptions?.filter { it.provisionMode.isAddOperation }?.joinToString(", ") { it.option.value }
        val removedVmOptions = updates.vmOptions?.filter { it.provisionMode.isRemoveOperation }?.joinToString(", ") { it.option.value }
        val disabledPlugins = updates.disabledPlugins?.joinToString(", ") { it.value }
        val notDisabledPlugins = updates.notDisabledPlugins?.joinToString(", ") { it.value }
        val requiredPlugins = updates.requiredPlugins?.joinToString(", ") { it.enterpriseSetting.value }

        // Counts the non-empty categories, leaving out predefinedVmOptions. For example, if both
        // disabled and required plugins are present, the count is 2 and the generic caption is
        // used.
        val updatesSize = listOf(
            updates.vmOptions,
            updates.disabledPlugins,
            updates.notDisabledPlugins,
            updates.requiredPlugins
        ).count { !it.isNullOrEmpty() }

        // With one category or none, the caption depends on the VM options. For example, if only
        // predefinedVmOptions is non-empty, the count is 0 but hasPredefinedVmOptions is true, so
        // the VM Options caption is chosen. With nothing at all, the caption is the generic one.
        val caption = when {
            updatesSize > 1 -> i18n.tr("Please restart your IDE to apply the changes.")
            !hasVmOptions && !hasPredefinedVmOptions -> when{
                hasDisabledPlugins -> i18n.tr("Please restart your IDE to disable the plugins.")
                hasNotDisabledPlugins -> i18n.tr("Please restart your IDE to enable the plugins.")
                hasRequiredPlugins -> i18n.tr("Please restart your IDE to install the plugins.")
                else -> i18n.tr("Please restart your IDE to apply the changes.")
            }
            else ->  i18n.tr("Please restart your IDE to apply the VM Options.")
        }

        // Detail sentences are added in a fixed order: installed, disabled, enabled, added VM
        // options, removed VM options, then predefined options.
        val details = buildString {
            // The non-null assertion holds because a true flag means the list is non-null, so its
            // joined string is too.
            if (hasRequiredPlugins) {
                appendDetail(
                    i18n.tr(
                        "The following plugins will be installed: {{requiredPlugins}}.",
                        "requiredPlugins" to requiredPlugins!!
                    )
                )
            }
            if (hasDisabledPlugins) {
                appendDetail(
                    i18n.tr(
                        "The following plugins will be disabled: {{disabledPlugins}}.",
                        "disabledPlugins" to disabledPlugins!!
                    )
                )
            }
            if (hasNotDisabledPlugins) {
                appendDetail(
                    i18n.tr(
                        "The following plugins will be enabled: {{notDisabledPlugins}}.",
                        "notDisabledPlugins" to notDisabledPlugins!!
                    )
                )
            }
            // The check on the joined string skips this sentence when vmOptions holds only
            // removals.
            if (hasVmOptions && !updatedVmOptions.isNullOrEmpty()) {
                appendDetail(
                    i18n.tr(
                        "The following VM Options will be applied: {{vmOptions}}.",
                        "vmOptions" to updatedVmOptions
                    )
                )
            }
            if (hasVmOptions && !removedVmOptions.isNullOrEmpty()) {
                appendDetail(
                    i18n.tr(
                        "The following VM Options will be removed: {{vmOptions}}.",
                        "vmOptions" to removedVmOptions
                    )
                )
            }
            // Predefined options are described only when there are no regular VM options. They are
            // joined using each element's string form.
            if (!hasVmOptions && hasPredefinedVmOptions) {
                val predefinedVmOptions = updates.predefinedVmOptions?.joinToString(", ")
                appendDetail(
                    i18n.tr(
                        "The following VM Options will be applied: {{vmOptions}}.",
                        "vmOptions" to predefinedVmOptions!!
                    )
                )
            }
        }


        val kind = if (force) EnterpriseRestartNotificationKind.FORCE_RESTART else EnterpriseRestartNotificationKind.DEFAULT
        val requiredPluginsValues = updates.requiredPlugins?.map { it.enterpriseSetting.value } ?: emptyList()
        val disabledPluginsValues = updates.disabledPlugins?.map { it.value } ?: emptyList()
        val notDisabledPluginsValues = updates.notDisabledPlugins?.map { it.value } ?: emptyList()
        // This list holds the added option values followed by the predefined ones; removals are
        // left out. Predefined options are included here even when regular VM options exist,
        // unlike in the details. For example, add "A", remove "B" and predefined ["C"] give ["A",
        // "C"].
        val vmOptionsValues = (updates.vmOptions?.filter { it.provisionMode.isAddOperation }?.map { it.option.value } ?: emptyList()) + (updates.predefinedVmOptions ?: emptyList())
        return EnterpriseRestartNotificationPayload(
            kind = kind,
            caption = caption,
            details = details,
            requiredPluginIds = requiredPluginsValues,
            disabledPluginIds = disabledPluginsValues,
            notDisabledPluginIds = notDisabledPluginsValues,
            vmOptions = vmOptionsValues.map { VmOptionValue(it) },
            requiredPlugins = updates.requiredPlugins?.map { RequiredPluginValue(it.enterpriseSetting.value, it.version?.value) } ?: emptyList(),
            disabledPlugins = updates.disabledPlugins?.map { DisabledPluginValue(it.value) } ?: emptyList()
        )
    }

    /**
     * The caption and details here are literal strings and are not passed through i18n.
     */
    private fun composeClearingPayload(): EnterpriseRestartNotificationPayload {
        return EnterpriseRestartNotificationPayload(
            kind = EnterpriseRestartNotificationKind.DEFAULT,
            caption = "Please restart your IDE to apply the changes.",
            details = "You have left the organization. Please restart your IDE " +
                    "to finish applying the changes to ensure that the IDE runs consistently.",
            requiredPluginIds = emptyList(),
            disabledPluginIds = emptyList(),
            notDisabledPluginIds = emptyList(),
            vmOptions = emptyList(),
            requiredPlugins = emptyList(),
            disabledPlugins = emptyList()
        )
    }

    /**
     * The VM option flag is true when either list is merely non-null, even if it is empty, which
     * is looser than the has flags used above. Enabled plugins are not carried over, and the
     * conversion to sets drops duplicate plugin ids.
     */
    fun composeOldNotificationPayload(toolInstance: ToolInstance, updates: EnterpriseToolUpdates): IntelliJApiNotification {
        val buildNumber = BuildNumber("Toolbox Enterprise")
        val notificationPayload = when(updates) {
            is EnterpriseToolUpdates.Update -> NotificationPayload(
                updates.requiredPlugins?.map { enterprisePluginInfo(PluginId(it.enterpriseSetting.value), null) }?.toSet() ?: emptySet(),
                updates.disabledPlugins?.map { enterprisePluginInfo(PluginId(it.value), null) }?.toSet() ?: emptySet(),
                (updates.vmOptions != null) || (updates.predefinedVmOptions != null)
            )

            is EnterpriseToolUpdates.Clearing -> NotificationPayload()
        }
        return IntelliJApiNotification(
            build = buildNumber,
            version = toolInstance.tool.versionName,
            payload = notificationPayload
        )
    }

    /**
     * A newline is added only between entries, so the first detail has no leading separator and an
     * empty builder stays empty.
     */
    private fun StringBuilder.appendDetail(detail: String) {
        if (this.isNotEmpty()) {
            this.append("\n")
        }

        this.append(detail)
    }
}
