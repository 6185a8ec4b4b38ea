/*
 * Declares the field layouts of the app's usage-statistics events. Each nested class is a record
 * whose `var` properties are delegated to `field(...)`. Each property is given an event-field
 * descriptor that carries its wire name and, in some cases, a fixed list of values or a named
 * rule. Open classes form inheritance chains, so a subclass instance carries its own fields plus
 * those of every ancestor. For example, `ToolActionUpdate` holds `product`, `result`, `id`,
 * `stage`, `from` and `to`, plus its own three fields. A single private list of plugin ids is
 * shared by the plugin-id check and two plugin event classes, and two remote-dev classes accept
 * identifiers only through setters that anonymize them before storing.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.tools.WellKnownApplications

object FusFieldDescriptions {
    /**
     * This list is the single source of plugin ids: `isAllowedPluginId`, `PluginEvent.pluginId`
     * and `InstalledPluginsList.pluginIds` all read it, so an id added here is accepted in all
     * three places at once.
     */
    private val allowedPluginsList = listOf(
        "local",
        "dummy",
        "ssh",
        "codecanvas",
        "spaceport"
    )

    /**
     * This is an exact, case-sensitive membership test against `allowedPluginsList`; for example,
     * "ssh" matches but "SSH" does not.
     */
    fun isAllowedPluginId(id: String) = id in allowedPluginsList

    class Notification : FieldListDescription() {
        /**
         * The wire name is the string argument, not the property name, and the list gives the
         * values declared for this field.
         */
        var action by field(EventFields.String("action", listOf("update", "restart")))
        var tool by field(ProductEventField("tool"))
        var from by field(VersionEventField("from"))
        var to by field(VersionEventField("to"))
    }

    /**
     * This class is open so that `ExtensionProject` can add `action` and `protocol`, giving an
     * `ExtensionProject` four fields in total.
     */
    open class Extension : FieldListDescription() {
        /**
         * The second argument here is a single name rather than a list of values, unlike the
         * `EventFields.String` fields elsewhere in this object.
         */
        var host by field(EventFields.StringValidatedByEnum("host", "product"))
        var successful by field(EventFields.Boolean("successful"))
    }

    class ExtensionProject : Extension() {
        var action by field(EventFields.String("action", listOf("checkout", "open", "download")))
        var protocol by field(EventFields.String("protocol", listOf("ssh", "http", "https", "unknown")))
    }

    class StepDuration : FieldListDescription() {
        /**
         * A step event pairs an enum step name with a `Long` duration and an enum status, tagged
         * with the product and build it belongs to.
         */
        var stepName by field(EventFields.Enum("step_name", FusEnums.StepName::class.java))
        var stepDurationMs by field(EventFields.Long("step_duration_ms"))
        var product by field(ProductEventField("product"))
        var build by field(VersionEventField("build"))
        var stepStatus by field(EventFields.Enum("step_status", FusEnums.StepStatus::class.java))
    }

    class Tool : FieldListDescription() {
        var product by field(ProductEventField("product"))
        var build by field(VersionEventField("build"))
        /**
         * The property `stayOn` is sent under the name "stay_on_version", while `stayOnEnabled` is
         * a separate boolean field.
         */
        var stayOn by field(EventFields.StringValidatedByRegexp("stay_on_version", "version"))
        var stayOnEnabled by field(EventFields.Boolean("stay_on_enabled"))
        var autoupdateEnabled by field(EventFields.Boolean("autoupdate_enabled"))
        /**
         * `customDirectory` and `customName` take `FusEnums.State` constants rather than booleans.
         */
        var customDirectory by field(EventFields.Enum("custom_directory", FusEnums.State::class.java))
        var customName by field(EventFields.Enum("custom_name", FusEnums.State::class.java))
        var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
        var runAsAdmin by field(EventFields.Boolean("run_as_admin"))
        var runInSplitMode by field(EventFields.Boolean("run_in_split_mode"))
        /**
         * Some entries are multi-word strings containing spaces, such as "early access program"
         * and "eap candidate", so a value that differs from them only in case or separator is not
         * among the declared values.
         */
        var quality by field(
            EventFields.String(
                "quality", listOf(
                    "release", "eap", "nightly", "dev", "canary", "beta", "early access program",
                    "eap candidate", "next"
                )
            )
        )
        /**
         * This field uses the rule name "size", whereas the four `MemoryPerformance` fields use
         * "heap_size".
         */
        var heapSize by field(EventFields.StringValidatedByRegexp("heap_size", "size"))
    }

    /**
     * This class is open so that `LocalProjects` inherits `all` and `space` and adds three more
     * counters.
     */
    open class Projects : FieldListDescription() {
        var all by field(EventFields.Int("all"))
        var space by field(EventFields.Int("space"))
    }

    class LocalProjects : Projects() {
        var favorites by field(EventFields.Int("favorites"))
        var hidden by field(EventFields.Int("hidden"))
        var withCustomIcon by field(EventFields.Int("with_custom_icon"))
    }

    class ToolSettings : FieldListDescription() {
        var field by field(EventFields.Enum("field", FusEnums.ToolSettingsField::class.java))
        /**
         * The trailing lambda maps each `State` constant to its lowercased name, so a constant
         * named FOO would become "foo". `ToolSettings` is the only class here that passes such a
         * lambda.
         */
        var state by field(EventFields.Enum("state", FusEnums.State::class.java) {
            it.name.lowercase()
        })
        var amount by field(EventFields.Int("amount"))
    }

    class CpuPerformance : FieldListDescription() {
        /**
         * Both CPU figures are `Float` values, and no unit is stated for either of them here.
         */
        var averageUsage by field(EventFields.Float("average_usage"))
        var cpuTime by field(EventFields.Float("cpu_time"))
    }

    class MemoryPerformance : FieldListDescription() {
        var averageHeap by field(EventFields.StringValidatedByRegexp("average_heap", "heap_size"))
        var averageNonHeap by field(EventFields.StringValidatedByRegexp("average_non_heap", "heap_size"))
        var maxHeap by field(EventFields.StringValidatedByRegexp("max_heap", "heap_size"))
        var maxNonHeap by field(EventFields.StringValidatedByRegexp("max_non_heap", "heap_size"))
    }

    /**
     * This is the root of the tool-action chain `ToolAction`, then `ToolActionWithProgress`, then
     * `ToolActionWithProgressFromTo`, with leaf classes hanging off each level.
     */
    open class ToolAction : FieldListDescription() {
        var product by field(ProductEventField("product"))
        var result by field(EventFields.String("result", listOf("succeeded", "failed", "cancelled")))
    }

    /**
     * The `id` and `stage` fields exist only from this level down, so `ToolActionLaunch` and
     * `ToolActionFromTo`, which extend `ToolAction` directly, carry neither.
     */
    open class ToolActionWithProgress : ToolAction() {
        var id by field(EventFields.Int("id"))
        var stage by field(EventFields.String("stage", listOf("started", "finished")))
    }

    open class ToolActionWithProgressFromTo : ToolActionWithProgress() {
        var from by field(VersionEventField("from"))
        var to by field(VersionEventField("to"))
    }

    class ToolActionInstall : ToolActionWithProgress() {
        var build by field(VersionEventField("build"))
        var externalTrigger by field(EventFields.Boolean("external_trigger"))
    }

    class ToolActionLaunch : ToolAction() {
        var build by field(VersionEventField("build"))
        var runAsAdmin by field(EventFields.Boolean("run_as_admin"))
        var runInSplitMode by field(EventFields.Boolean("run_in_split_mode"))
    }

    /**
     * Reinstall names its two versions `new` and `old` rather than `from` and `to`.
     */
    class ToolActionReinstall : ToolActionWithProgress() {
        var new by field(VersionEventField("new"))
        var old by field(VersionEventField("old"))
        var isUpdateAll by field(EventFields.Boolean("is_update_all"))
    }

    /**
     * This class has the same `from` and `to` fields as `ToolActionWithProgressFromTo`, but
     * without `id` and `stage`.
     */
    class ToolActionFromTo : ToolAction() {
        var from by field(VersionEventField("from"))
        var to by field(VersionEventField("to"))
    }

    class ToolActionUninstall : ToolActionWithProgress() {
        var build by field(VersionEventField("build"))
        var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
    }

    class ToolActionUpdate : ToolActionWithProgressFromTo() {
        var isAutoUpdate by field(EventFields.Boolean("is_auto_update"))
        var isUpdateAll by field(EventFields.Boolean("is_update_all"))
        /**
         * `patch_details` declares four outcomes, one of which is "no patches", for an update that
         * used no patch.
         */
        var patchDetails by field(
            EventFields.String(
                "patch_details",
                listOf("no patches", "failed download", "succeeded", "failed apply")
            )
        )
    }

    /**
     * Every UI event carries both an `action` enum and a `generator` enum, and each subclass adds
     * its own context fields on top.
     */
    open class UIAction : FieldListDescription() {
        var action by field(EventFields.Enum("action", FusEnums.UIAction::class.java))
        var generator by field(EventFields.Enum("generator", FusEnums.UIGenerator::class.java))
    }

    class UISubscriptionAction : UIAction() {
        /**
         * `subscription` and `tool` use their own dedicated field types here instead of
         * `ProductEventField`.
         */
        var subscription by field(SubscriptionEventField("subscription"))
        var tool by field(SubscriptionToolEventField("tool"))
    }

    class UIToolAction : UIAction() {
        var tool by field(ProductEventField("tool"))
        var source by field(EventFields.Enum("source", FusEnums.UISource::class.java))
        var tab by field(EventFields.Enum("tab", FusEnums.UITab::class.java))
        var build by field(VersionEventField("build"))
        var linkType by field(EventFields.StringValidatedByEnum("link_type", "link"))

        /**
         * This sets `tool` and `build` in one call, so the two fields always describe the same
         * tool.
         */
        fun withTool(toolId: ApplicationType, buildNumber: BuildNumber) {
            tool = toolId
            build = buildNumber
        }

        /**
         * This reports the app itself: `tool` becomes `WellKnownApplications.toolbox`, and the raw
         * version string is wrapped in a `BuildNumber`.
         */
        fun withSelf(version: String) {
            tool = WellKnownApplications.toolbox
            build = BuildNumber(version)
        }
    }

    class UIPopupEvent : UIAction() {
        var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
        var selectedItem by field(EventFields.Enum("selected_item", FusEnums.UISelectedItem::class.java))
    }

    class UILeftoverDirectories : UIAction() {
        var tool by field(ProductEventField("tool"))
        var version by field(VersionEventField("version"))
        var all by field(EventFields.Boolean("all"))
    }

    class UIFrontendToolsCleanup : UIAction() {
        var version by field(VersionEventField("version"))
        var all by field(EventFields.Boolean("all"))
    }

    class UITabAction : UIAction() {
        var type by field(EventFields.Enum("type", FusEnums.ToolType::class.java))
    }

    class UISettings : UIAction() {
        var section by field(EventFields.Enum("section", FusEnums.SelfSettingsSection::class.java))
        var tab by field(EventFields.Enum("tab", FusEnums.UITab::class.java))
        var language by field(EventFields.StringValidatedByEnum("language", "language"))
        /**
         * `region` is an enum of `UIRegion`, while `language` is a string validated by name.
         */
        var region by field(EventFields.Enum("region", UIRegion::class.java))
        var tool by field(ProductEventField("tool"))
        var build by field(VersionEventField("build"))
    }

    class UIOnboarding : UIAction() {
        var region by field(EventFields.Enum("region", UIRegion::class.java))
    }

    class UIServiceAction : UIAction() {
        var source by field(EventFields.Enum("source", FusEnums.UISource::class.java))
        var service by field(EventFields.StringValidatedByEnum("service", "service"))
        var linkType by field(EventFields.StringValidatedByEnum("link_type", "link"))
    }

    class SkiaAnalytics : FieldListDescription() {
        var skikoVersion by field(EventFields.StringValidatedByRegexp("skiko_version", "version"))
        /**
         * `os` lists six lowercase names, whereas `graphics_api` uses uppercase, constant-style
         * strings.
         */
        var os by field(EventFields.String("os", listOf("android", "linux", "windows", "macos", "ios", "js")))
        var graphicsApi by field(
            EventFields.String(
                "graphics_api", listOf(
                    "UNKNOWN", "SOFTWARE_FAST", "SOFTWARE_COMPAT",
                    "OPENGL", "DIRECT3D", "VULKAN", "METAL", "WEBGL"
                )
            )
        )
        var deviceName by field(EventFields.StringValidatedByRegexp("device_name", "videocards"))
    }

    open class EducationalAction : FieldListDescription() {
        var courseId by field(EventFields.StringValidatedByRegexp("course_id", "integer"))
        /**
         * The property `source` is sent under the name "course_source".
         */
        var source by field(EventFields.String("course_source", listOf("marketplace", "hyperskill")))
    }

    class EducationalToolInstallationAction : EducationalAction() {
        var tool by field(ProductEventField("tool"))
        var version by field(VersionEventField("version"))
        var installation by field(
            EventFields.Enum("installation", FusEnums.EducationalToolInstallation::class.java)
        )
    }

    class EducationalOpenCourseAction : EducationalAction() {
        var tool by field(ProductEventField("tool"))
        var version by field(VersionEventField("version"))
    }

    open class PluginEvent : FieldListDescription() {
        /**
         * Only ids from `allowedPluginsList` are declared for this field.
         */
        var pluginId by field(EventFields.String("pluginId", allowedPluginsList))
    }

    class InstalledPluginsList : FieldListDescription() {
        /**
         * This is the list form of the same shared plugin ids, used to report several plugins in
         * one event.
         */
        var pluginIds by field(EventFields.StringList("pluginIds", allowedPluginsList))
    }

    open class RemoteDevEnvironmentEvent : PluginEvent() {
        /**
         * The field is private, so the raw id can enter only through `setEnvironmentId`;
         * subclasses inherit the field but cannot assign it directly.
         */
        private var environmentIdInner by field(EventFields.AnonymizedId("environmentId"))

        // Only the anonymized form of the id is recorded.
        fun setEnvironmentId(value: String?) {
            // A null argument stores null and so clears the field, while a non-null string is
            // passed through `FusAnonymizer.anonymize` before it is stored.
            environmentIdInner = value?.let { FusAnonymizer.anonymize(it) }
        }
    }

    class RemoteDevPluginStatistics : PluginEvent() {
        /**
         * The property `accounts` is sent under the name "accountsCount".
         */
        var accounts by field(EventFields.Int("accountsCount"))
    }

    class RemoteDevEnvironmentStatistics : RemoteDevEnvironmentEvent() {
        var installedTools by field(EventFields.Int("installedToolsCount"))
        var recentProjects by field(EventFields.Int("recentProjectsCount"))
    }

    class RemoteDevEnvironmentConnectionSuccessEvent : RemoteDevEnvironmentEvent() {
        var connectionType by field(
            EventFields.Enum("connectionType", FusEnums.RemoteDevConnectionType::class.java)
        )
        /**
         * Unlike the other fields, this one passes a description text as its second argument.
         */
        var duration by field(EventFields.Long("durationMs", "How long it took to connect to the environment"))
    }

    class RemoteDevEnvironmentDisconnectionEvent : RemoteDevEnvironmentEvent() {
        var cause by field(EventFields.Enum("cause", FusEnums.RemoteDevDisconnectionCause::class.java))
    }

    class RemoteDevEnvironmentConnectionIssueEvent : RemoteDevEnvironmentEvent() {
        var connectionType by field(
            EventFields.Enum("connectionType", FusEnums.RemoteDevConnectionType::class.java)
        )
        var cause by field(EventFields.Enum("cause", FusEnums.RemoteDevEnvironmentConnectionError::class.java))
    }

    /**
     * This adds `product` and `build` to the anonymized environment id, and
     * `RemoteDevEnvironmentToolAndProjectEvent` adds an anonymized project on top of that.
     */
    open class RemoteDevEnvironmentAndToolEvent : RemoteDevEnvironmentEvent() {
        var product by field(ProductEventField("product"))
        var build by field(VersionEventField("build"))
    }

    open class RemoteDevEnvironmentToolAndProjectEvent : RemoteDevEnvironmentAndToolEvent() {
        /**
         * This follows the same pattern as `environmentIdInner`: the field is private and writable
         * only through `setProject`.
         */
        private var projectInner by field(EventFields.AnonymizedId("project"))

        // Only the anonymized form of the project is recorded.
        fun setProject(value: String?) {
            // A null argument clears the project, and any other value is anonymized before it is
            // assigned.
            projectInner = value?.let { FusAnonymizer.anonymize(it) }
        }
    }

    class RemoteDevProjectClickEvent : RemoteDevEnvironmentToolAndProjectEvent() {
        var source by field(EventFields.Enum("source", FusEnums.UISource::class.java))
    }

    class RemoteDevEnvironmentHintEvent : RemoteDevEnvironmentEvent() {
        /**
         * The hint source uses its own dedicated field type instead of an enum or string
         * descriptor.
         */
        var hintSource by field(EnvironmentHintSourceEventField("hintSource"))
    }
}
