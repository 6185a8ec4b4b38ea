/*
 * Declares the usage-statistics schema: every event group and event that the application may
 * report, with the fields each event carries and the values those fields accept. A group is an
 * object nested in either Counters or States, and the enclosing collection decides whether the
 * group is a counter or a state group. Each group builds its EventLogGroup when the object is
 * first touched. Its property initializers then register the events on that group in declaration
 * order, and callers keep the returned event handles to report later. The two groups lists hand
 * the complete group sets to whatever needs the whole schema.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.settings.Theme
import java.util.Locale

/**
 * Only serves as a namespace. It holds no state of its own beyond the nested objects, each of
 * which Kotlin initializes lazily on first access.
 */
object Fus {

    /**
     * Carries the group type shared by every group declared inside a subclass, so a group cannot
     * pick its own type. The two subclasses below fix it to COUNTER or STATE.
     */
    abstract class GroupCollection(val type: EventLogGroup.Type) {

        /**
         * It is an inner class, so every FusGroup reads the enclosing collection's type when it is
         * constructed. A group with only an id gets a null description and version 1.
         */
        abstract inner class FusGroup(
            id: String,
            description: String? = null,
            version: Int = 1
        ) {
            /**
             * Built once per group object. Every registerEvent call in the subclass body attaches
             * to this same instance, so the events end up in the group whose id is passed here.
             */
            val group = EventLogGroup(id, version, type, description)
        }
    }

    /**
     * Groups here record events as they happen rather than periodic snapshots. The groups list at
     * the bottom of this object must name every group that should be exposed.
     */
    object Counters : GroupCollection(EventLogGroup.Type.COUNTER) {

        /**
         * Uses the default version 1 because no third argument is passed.
         */
        object Account : FusGroup(
            "toolbox.account",
            "The metric tracks user actions with various accounts. 💬 TBX-6765"
        ) {
            /**
             * Takes two enum fields; a reported value must be a constant of the named enum class.
             */
            val login = group.registerEvent(
                "login",
                EventFields.Enum("account", FusEnums.Account::class.java),
                EventFields.Enum("method", FusEnums.LoginMethod::class.java),
            )
        }

        /**
         * Three events here use field descriptions supplied as function references to
         * FusFieldDescriptions, not inline EventFields.
         */
        object Extension : FusGroup(
            "toolbox.extension",
            "The metric tracks the extension functionality usages. 💬 TBX-4096",
            4
        ) {
            /**
             * The field list comes from FusFieldDescriptions.Extension, passed as a reference, so
             * its shape is defined outside this file.
             */
            val navigate = group.registerEvent(
                "navigate",
                FusFieldDescriptions::Extension
            )
            /**
             * Shares its field description with matterhorn below, so both events carry the same
             * fields and differ only by event id.
             */
            val project = group.registerEvent(
                "project",
                FusFieldDescriptions::ExtensionProject
            )
            val matterhorn = group.registerEvent(
                "matterhorn",
                FusFieldDescriptions::ExtensionProject
            )
        }

        /**
         * Uses the default version 1.
         */
        object IdeIntegration : FusGroup(
            "toolbox.ide.integration",
            "The metric track user actions with IDE integration. 💬 TBX-6252"
        ) {
            /**
             * Event ids are only unique within a group, which is why other groups may reuse names
             * such as notifications.
             */
            val notification = group.registerEvent(
                "notification",
                FusFieldDescriptions::Notification
            )
            /**
             * size is a Long while count is an Int, so a size larger than the Int range still
             * fits. The same pair of names appears in the state group Storage under a different
             * event id.
             */
            val deleteLeftoverDirectories = group.registerEvent(
                "delete.leftover.directories",
                EventFields.Long("size"),
                EventFields.Int("count"),
            )
        }

        /**
         * Some events are private yet still registered. Kotlin runs every property initializer
         * when this object is first accessed, so registering happens even though the handles
         * cannot be used outside the object.
         */
        object Performance : FusGroup(
            "toolbox.performance",
            "The metric tracks basic Toolbox App Activities. 💬 TBX-4096.",
            3
        ) {
            private val Cpu = group.registerEvent(
                "cpu",
                FusFieldDescriptions::CpuPerformance
            )

            /**
             * Registered with no fields. Reporting it records only that the event occurred.
             */
            val heartbeat = group.registerEvent("heartbeat")

            private val Memory = group.registerEvent(
                "memory",
                FusFieldDescriptions::MemoryPerformance
            )

            private val Uptime = group.registerEvent(
                "uptime",
                EventFields.Enum("uptime", FusEnums.Uptime::class.java)
            )

            /**
             * Three field-less events for the window lifecycle. Nothing here orders them; they are
             * simply separate event ids in this group.
             */
            val windowActivated = group.registerEvent("window.activated")
            val windowDeactivated = group.registerEvent("window.deactivated")
            val windowDisposed = group.registerEvent("window.disposed")

            private val StepDuration = group.registerEvent(
                "step.duration",
                FusFieldDescriptions::StepDuration
            )
        }

        /**
         * Every event in this group is private and uses the same field description, so the six
         * events differ only by id. They are registered whenever the object is initialized.
         */
        object Skia : FusGroup(
            "toolbox.skia",
            "Skia layer analytics. 💬 TBX-8303",
            2
        ) {
            private val RendererInit = group.registerEvent(
                "renderer.init",
                FusFieldDescriptions::SkiaAnalytics
            )

            private val RendererDeviceChosen = group.registerEvent(
                "renderer.device.chosen",
                FusFieldDescriptions::SkiaAnalytics
            )

            private val DeviceInit = group.registerEvent(
                "device.init",
                FusFieldDescriptions::SkiaAnalytics
            )

            private val DeviceContextInit = group.registerEvent(
                "device.context.init",
                FusFieldDescriptions::SkiaAnalytics
            )

            private val DeviceBeforeFirstFrameRender = group.registerEvent(
                "device.before.first.frame.render",
                FusFieldDescriptions::SkiaAnalytics
            )

            private val DeviceAfterFirstFrameRender = group.registerEvent(
                "device.after.first.frame.render",
                FusFieldDescriptions::SkiaAnalytics
            )
        }

        /**
         * Several actions share field descriptions: rollback and skipUpdate both use
         * ToolActionFromTo, while downgrade uses a variant that also has progress in its name.
         */
        object ToolAction : FusGroup(
            "toolbox.tool.action",
            "The metrics reports all user downloads and uninstalls. 💬 TBX-4096",
            7
        ) {
            val downgrade = group.registerEvent(
                "downgrade",
                FusFieldDescriptions::ToolActionWithProgressFromTo
            )
            val install = group.registerEvent(
                "install",
                FusFieldDescriptions::ToolActionInstall
            )
            val launch = group.registerEvent(
                "launch",
                FusFieldDescriptions::ToolActionLaunch
            )
            /**
             * Private like rollback and skipUpdate, so code outside this object cannot report
             * these three events through these handles.
             */
            private val reinstall = group.registerEvent(
                "reinstall",
                FusFieldDescriptions::ToolActionReinstall
            )
            private val rollback = group.registerEvent(
                "rollback",
                FusFieldDescriptions::ToolActionFromTo
            )
            private val skipUpdate = group.registerEvent(
                "skip.update",
                FusFieldDescriptions::ToolActionFromTo
            )
            val uninstall = group.registerEvent(
                "uninstall",
                FusFieldDescriptions::ToolActionUninstall
            )
            val update = group.registerEvent(
                "update",
                FusFieldDescriptions::ToolActionUpdate
            )
        }

        /**
         * The largest counter group. Many events reuse the same small set of field descriptions,
         * for example UIToolAction for available.tools, installed.tools, tools.open.website,
         * whats.new and tools.freeNonCommercialUse.
         */
        object UI : FusGroup(
            "toolbox.ui",
            "The metric track user actions in UI. 💬 TBX-4988, TBX-5360",
            13
        ) {
            /**
             * This event and the two link events below share UISubscriptionAction and are told
             * apart only by event id.
             */
            val availableSubscriptions = group.registerEvent(
                "available.subscriptions",
                FusFieldDescriptions::UISubscriptionAction
            )
            val availableSubscriptionsOpenLink = group.registerEvent(
                "available.subscriptions.link",
                FusFieldDescriptions::UISubscriptionAction
            )
            val availableSubscriptionsOpenToolLink = group.registerEvent(
                "available.subscriptions.tool.link",
                FusFieldDescriptions::UISubscriptionAction
            )
            val availableTools = group.registerEvent(
                "available.tools",
                FusFieldDescriptions::UIToolAction
            )
            val installedTools = group.registerEvent(
                "installed.tools",
                FusFieldDescriptions::UIToolAction
            )
            val installedToolsPopup = group.registerEvent(
                "installed.tools.popup",
                FusFieldDescriptions::UIPopupEvent
            )
            /**
             * Declares the action and generator enum pair inline. selfTabs, thirdPartySoftware and
             * VMOptions repeat the same two fields.
             */
            val jetBrainsAccount = group.registerEvent(
                "jetbrains.account",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
            )
            val leftoverIDEDirectories = group.registerEvent(
                "leftover.ide.dirs",
                FusFieldDescriptions::UILeftoverDirectories
            )
            val frontendToolsCleanup = group.registerEvent(
                "frontend.cleanup",
                FusFieldDescriptions::UIFrontendToolsCleanup
            )
            /**
             * Adds a third enum field, type, to the action and generator pair used by the other
             * inline UI events.
             */
            val notifications = group.registerEvent(
                "notifications",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
                EventFields.Enum("type", FusEnums.NotificationType::class.java),
            )
            /**
             * projects, recents, services and tools all use UITabAction.
             */
            val projects = group.registerEvent(
                "projects",
                FusFieldDescriptions::UITabAction
            )
            val recents = group.registerEvent(
                "recents",
                FusFieldDescriptions::UITabAction
            )
            val services = group.registerEvent(
                "services",
                FusFieldDescriptions::UITabAction
            )
            /**
             * Shares UISettings with toolSettings, so the application's own settings and per-tool
             * settings have the same fields.
             */
            val selfSettings = group.registerEvent(
                "self.settings",
                FusFieldDescriptions::UISettings
            )
            val onboarding = group.registerEvent(
                "onboarding",
                FusFieldDescriptions::UIOnboarding
            )
            val selfTabs = group.registerEvent(
                "self.tabs",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
            )
            val servicesActions = group.registerEvent(
                "services.actions",
                FusFieldDescriptions::UIServiceAction
            )
            val servicesOpenWebsite = group.registerEvent(
                "services.open.website",
                FusFieldDescriptions::UIServiceAction
            )
            val thirdPartySoftware = group.registerEvent(
                "third.party.software",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
            )
            val toolOpenWebsite = group.registerEvent(
                "tools.open.website",
                FusFieldDescriptions::UIToolAction
            )
            val toolSettings = group.registerEvent(
                "tools.settings",
                FusFieldDescriptions::UISettings
            )
            val tools = group.registerEvent(
                "tools",
                FusFieldDescriptions::UITabAction
            )
            val VMOptions = group.registerEvent(
                "tools.vmoptions",
                EventFields.Enum("action", FusEnums.UIAction::class.java),
                EventFields.Enum("generator", FusEnums.UIGenerator::class.java),
            )
            val whatsNew = group.registerEvent(
                "whats.new",
                FusFieldDescriptions::UIToolAction
            )
            /**
             * duration is an Int holding milliseconds. screen only accepts one of the listed
             * names, so a new screen has to be added to this list before its name is accepted in
             * that field.
             */
            val freeze = group.registerEvent(
                "freeze",
                EventFields.Int("duration", "Frame duration in milliseconds"),
                EventFields.String(
                    "screen",
                    listOf(
                        "Main",
                        "Settings",
                        "TestWhatsNew",
                        "InstalledToolMeta",
                        "NewAvailableTool",
                        "NewToolVersions",
                        "ThirdParty",
                        "KitchenSink",
                        "EndUserAgreement",
                        "LicenseAgreement",
                        "ProposeInstall",
                        "ProposeEnterpriseConfig",
                        "WhatsNewInAvailableTool",
                        "WhatsNewInInstalledTool",
                        "WhatsNewInApp",
                        "WhatsNewInCurrentApp",
                        "LeftoverIDEDirectories",
                        "FrontendToolCleanup",
                        "ServiceOverview",
                        "Onboarding",
                        "GatewayPlugins",
                        "GatewayProvider",
                        "GatewayEnvironment",
                        "GatewayUiPage",
                    )
                ),
            )
            val freeNonCommercialUse = group.registerEvent(
                "tools.freeNonCommercialUse",
                FusFieldDescriptions::UIToolAction
            )
        }

        /**
         * Uses the default version 1. Both fields are checked against inline regular expressions
         * rather than fixed value lists.
         */
        object Exceptions : FusGroup(
            "toolbox.exceptions",
            "The metric tracks exceptions in core code (not including plugins). 💬 TBX-10879"
        ) {
            /**
             * The class name must start with one of the listed package prefixes followed by at
             * least one word or dot character: "java.lang.IllegalStateException" matches,
             * "com.example.Foo" does not. location needs exactly three frames separated by a comma
             * and a space. Each frame is a name ending in .kt, .java or #invoke, then a colon and
             * a line number that may be negative, for example "A.kt:12, B.java:-1, C#invoke:3".
             */
            val exception = group.registerEvent(
                "exception",
                EventFields.StringValidatedByInlineRegexp("exception_class_name", "(com\\.intellij|com\\.jetbrains|java|javax|kotlin|kotlinx|org\\.intellij|org\\.jetbrains)[\\w.]+"),
                EventFields.StringValidatedByInlineRegexp("location", "[\\w.]+((\\.kt)|(\\.java)|(#invoke)){1}:-?\\d+, [\\w.]+((\\.kt)|(\\.java)|(#invoke)){1}:-?\\d+, [\\w.]+((\\.kt)|(\\.java)|(#invoke)){1}:-?\\d+")
            )
        }

        /**
         * Uses the default version 1. Its events pass a description string as the last argument to
         * registerEvent.
         */
        object Educational : FusGroup(
            "toolbox.educational",
            "The metric tracks stages of opening JetBrains Academy courses via Toolbox App"
        ) {
            /**
             * The trailing string is the event's description, given after the field description
             * reference.
             */
            val openCourseRequest = group.registerEvent(
                "open.course.request",
                FusFieldDescriptions::EducationalAction,
                "Toolbox App started to process event to open JetBrains Academy course",
            )

            val toolInstallation = group.registerEvent(
                "tool.installation",
                FusFieldDescriptions::EducationalToolInstallationAction,
                "Tool used for course opening",
            )

            val openCourseDialog = group.registerEvent(
                "open.course.dialog",
                FusFieldDescriptions::EducationalOpenCourseAction,
                "Toolbox App invoked command to show Open Course dialog in the tool",
            )
        }

        /**
         * Passes version 1 explicitly, which is the same as the default.
         */
        object Plugins : FusGroup(
            "toolbox.plugins",
            "The metric tracks plugin usages. 💬 TBX-12837",
            1
        ) {
            /**
             * Installed and uninstalled plugin events share PluginEvent, so both carry the same
             * fields.
             */
            val pluginInstalled = group.registerEvent(
                "plugin.installed",
                FusFieldDescriptions::PluginEvent
            )

            val pluginUninstalled = group.registerEvent(
                "plugin.uninstalled",
                FusFieldDescriptions::PluginEvent
            )
        }

        /**
         * Ten events built from a few field descriptions. RemoteDevEnvironmentAndToolEvent alone
         * covers ideConnectionRequested, ideDisconnected, remoteToolClick and
         * existingClientActivation.
         */
        object RemoteDev : FusGroup(
            "toolbox.remdev",
            "The metric tracks various actions with remote development. 💬 TBX-12837",
            1
        ) {
            /**
             * Connection success, failure and disconnection each have their own field description,
             * unlike the shared ones further down.
             */
            val environmentConnected = group.registerEvent(
                "environment.connected",
                FusFieldDescriptions::RemoteDevEnvironmentConnectionSuccessEvent
            )

            val environmentConnectionFailed = group.registerEvent(
                "environment.connectionFailed",
                FusFieldDescriptions::RemoteDevEnvironmentConnectionIssueEvent
            )

            val environmentDisconnected = group.registerEvent(
                "environment.disconnected",
                FusFieldDescriptions::RemoteDevEnvironmentDisconnectionEvent
            )

            val ideConnectionRequested = group.registerEvent(
                "ide.connection.requested",
                FusFieldDescriptions::RemoteDevEnvironmentAndToolEvent
            )

            val ideDisconnected = group.registerEvent(
                "ide.disconnected",
                FusFieldDescriptions::RemoteDevEnvironmentAndToolEvent
            )

            /**
             * Accepted and declined suggestions share RemoteDevEnvironmentHintEvent and differ
             * only by event id.
             */
            val suggestedEnvironmentAccepted = group.registerEvent(
                "environment.suggestion.accepted",
                FusFieldDescriptions::RemoteDevEnvironmentHintEvent
            )

            val suggestedEnvironmentDeclined = group.registerEvent(
                "environment.suggestion.declined",
                FusFieldDescriptions::RemoteDevEnvironmentHintEvent
            )

            val remoteToolClick = group.registerEvent(
                "remote.tool.click",
                FusFieldDescriptions::RemoteDevEnvironmentAndToolEvent
            )

            val remoteProjectClick = group.registerEvent(
                "remote.project.click",
                FusFieldDescriptions::RemoteDevProjectClickEvent
            )

            val existingClientActivation = group.registerEvent(
                "existing.client.activation",
                FusFieldDescriptions::RemoteDevEnvironmentAndToolEvent
            )
        }

        /**
         * Mixes events with one enum field, a field-less event and an event validated by an inline
         * regular expression, each followed by a description string.
         */
        object WindowManagement : FusGroup(
            "toolbox.windowManagement",
            "The metric tracks events related to Window Management. 💬 TBX-4039",
            3
        ) {
            /**
             * Only constants of FusEnums.ReportedWindow can be sent, which limits which windows
             * can be reported.
             */
            val windowShownEvent = group.registerEvent(
                "window.shown",
                EventFields.Enum("window", FusEnums.ReportedWindow::class.java),
                "Reports that window is shown. Only specific windows are reported.",
            )

            val openInMainWindowAction = group.registerEvent(
                "open.in.main.window.action",
                EventFields.Enum("sourceWindow", FusEnums.ReportedWindow::class.java),
                "Action 'Open in Main Window' is triggered."
            )

            /**
             * Private and has no fields; the second argument here is the description, not a field.
             */
            private val quickAccessStartChat = group.registerEvent(
                "quick.access.start.chat",
                "User pressed 'send' button in the Quick Access popup."
            )

            val trayIconAction = group.registerEvent(
                "tray.action.triggered",
                EventFields.Enum("action", FusEnums.TrayIconActions::class.java),
                "User clicked on tray widget icon.",
            )

            /**
             * The shortcut regex is case-insensitive and needs at least one modifier followed by
             * "+", then exactly one key. "Ctrl+Shift+F12" and "alt+a" match, while "F12" alone
             * fails because it has no modifier. The key may be one word character, F followed by
             * one or two digits, one listed punctuation character, or a named key such as pageup
             * or escape.
             */
            val globalShortcut = group.registerEvent(
                "global.shortcut.triggered",
                EventFields.Enum("action", FusEnums.GlobalShortcutActions::class.java),
                EventFields.StringValidatedByInlineRegexp(
                    "shortcut",
                    "(?i)^((ctrl|alt|shift|command|meta|cmd|win|option)\\+)+(\\w|F\\d{1,2}|[,.\\-/;'\\[\\]=`\\\\]|esc|tab|space|insert|delete|home|end|pageup|pagedown|backspace|enter|escape)$"
                ),
                "Global shortcut is triggered.",
            )
        }

        /**
         * Builds a new list on each read. Reading each group property first initializes its
         * object, which registers that object's events. A group declared above but left out of
         * this list is not exposed here, and the order follows this list, not the declarations.
         */
        val groups: List<EventLogGroup>
            get() = listOf(
                Account.group,
                Educational.group,
                Exceptions.group,
                Extension.group,
                IdeIntegration.group,
                Performance.group,
                Skia.group,
                ToolAction.group,
                UI.group,
                Plugins.group,
                RemoteDev.group,
                WindowManagement.group,
            )
    }

    /**
     * Groups here describe current snapshots of the application's state rather than individual
     * actions. The groups list at the end must name each group to expose it.
     */
    object States : GroupCollection(EventLogGroup.Type.STATE) {

        /**
         * The installed-tools event and the local and remote project counts each use their own
         * field description.
         */
        object Common : FusGroup(
            "toolbox.common.states",
            "The metric reports which IDE users have installed on machine and how many projects they use. 💬 TBX-4096.",
            8
        ) {
            val installedTools = group.registerEvent(
                "tools.installed",
                FusFieldDescriptions::Tool
            )

            /**
             * Local projects use LocalProjects while the remote count below uses Projects, so the
             * two counts carry different field sets.
             */
            val localProjectCount = group.registerEvent(
                "projects.amount",
                FusFieldDescriptions::LocalProjects
            )

            val remoteProjectCount = group.registerEvent(
                "remote.projects.amount",
                FusFieldDescriptions::Projects
            )

            /**
             * Two Int fields, one count per named service.
             */
            val services = group.registerEvent(
                "services",
                EventFields.Int("datalore"),
                EventFields.Int("space"),
            )

            /**
             * Reports the total installed tool count and the manually installed count as separate
             * Ints. Nothing here requires the second to be no larger than the first.
             */
            val toolCount = group.registerEvent(
                "tools.amount",
                EventFields.Int("installed"),
                EventFields.Int("manually_installed"),
            )
        }

        /**
         * linuxFlavors feeds only the version event. The name event accepts just three base names.
         */
        object OS : FusGroup(
            "toolbox.os",
            "The metric reports the operational system name and version. 💬 TBX-4096.",
            3
        ) {
            /**
             * Private and used only to build the allowed values of the version event's os field,
             * each one prefixed with "Linux/". "unknown" gives a value for Linux systems whose
             * flavor is not in the list.
             */
            private val linuxFlavors = listOf(
                "almalinux",
                "alpine",
                "amzn",
                "antergos",
                "arch",
                "archarm",
                "arcolinux",
                "centos",
                "clear-linux-os",
                "clearos",
                "cumulus-linux",
                "debian",
                "elementary",
                "endeavouros",
                "fedora",
                "gentoo",
                "ios_xr",
                "kali",
                "linuxmint",
                "mageia",
                "manjaro",
                "manjaro-arm",
                "nixos",
                "ol",
                "opensuse",
                "opensuse-leap",
                "pop",
                "rancheros",
                "raspbian",
                "rhel",
                "rocky",
                "scientific",
                "slackware",
                "sled",
                "sles",
                "sles_sap",
                "ubuntu",
                "virtuozzo",
                "XCP-ng",
                "xenenterprise",
                "unknown",
            )

            /**
             * Only these three exact strings are accepted as the OS name.
             */
            val name = group.registerEvent(
                "name",
                EventFields.String(
                    "name",
                    listOf(
                        "Linux",
                        "Mac OS X",
                        "Windows",
                    )
                )
            )

            /**
             * The accepted os values are "Mac OS X", "Windows" and one "Linux/" value per flavor,
             * for example "Linux/ubuntu" or "Linux/unknown". os_version uses the regexp-validated
             * field, with "version" as the second argument instead of an inline pattern.
             */
            val version = group.registerEvent(
                "version",
                EventFields.String(
                    "os",
                    listOf(
                        "Mac OS X",
                        "Windows",
                    ) + linuxFlavors.map { "Linux/$it" }
                ),
                EventFields.StringValidatedByRegexp("os_version", "version")
            )

            /**
             * Only "x64" and "arm64" are accepted.
             */
            val architecture = group.registerEvent(
                "architecture",
                EventFields.String("architecture", listOf("x64", "arm64"))
            )

            /**
             * Uses the reified generic form of Enum, so the enum class comes from the type
             * argument instead of a Class parameter.
             */
            val keychain = group.registerEvent(
                "keychain",
                EventFields.Enum<FusEnums.KeychainBackend>("backend")
            )
        }

        /**
         * Adding or removing one constant in any of the five enums changes the sum, and so the
         * group version, by exactly one.
         */
        object Settings : FusGroup(
            "toolbox.settings",
            "The metric tracks state of settings fields. 💬 TBX-4096, TBX-4359, TBX-4259",
            // Version is derived from the sizes of the reported enums
            UILanguage.entries.size + ProxyType.entries.size + Theme.entries.size +
                FusEnums.ToolboxSettingsField.entries.size + FusEnums.State.entries.size - 22
        ) {
            /**
             * Reports the UI language together with a Boolean for whether tools are localized as
             * well.
             */
            val language = group.registerEvent(
                "language",
                EventFields.Enum("value", UILanguage::class.java),
                EventFields.Boolean("localize_tools"),
            )

            val region = group.registerEvent(
                "region",
                EventFields.Enum("region", UIRegion::class.java),
            )

            /**
             * Lowercasing with Locale.ROOT keeps the reported value the same whatever the default
             * locale is, so a constant named HTTP is always sent as "http".
             */
            val proxy = group.registerEvent(
                "proxy",
                EventFields.Enum("value", ProxyType::class.java) { it.name.lowercase(Locale.ROOT) },
            )

            /**
             * value maps through the lambda below, while resolved_value has no mapping lambda and
             * uses the library's default conversion.
             */
            val theme = group.registerEvent(
                "theme",
                // The system theme is reported as "Auto"
                EventFields.Enum("value", Theme::class.java) {
                    // Every other theme is reported through toString, so its text depends on how
                    // Theme defines toString.
                    when (it) {
                        Theme.System -> "Auto"
                        else -> it.toString()
                    }
                },
                EventFields.Enum("resolved_value", Theme::class.java),
            )

            /**
             * One event carries a settings field and its state as two enum values, so each field
             * and state pair is reported as a separate event.
             */
            val toolbox = group.registerEvent(
                "toolbox",
                EventFields.Enum("field", FusEnums.ToolboxSettingsField::class.java),
                EventFields.Enum("state", FusEnums.State::class.java),
            )

            /**
             * Per-tool settings use ToolSettings, defined outside this file.
             */
            val tools = group.registerEvent(
                "tools",
                FusFieldDescriptions::ToolSettings
            )
        }

        /**
         * Uses the default version 1. It holds one snapshot event.
         */
        object Storage : FusGroup(
            "toolbox.storage.states",
            "The metric reports how much storage space do various tools take. 💬 TBX-706."
        ) {
            /**
             * size is a Long so large byte totals fit. tools and versions are Int counts.
             */
            val leftoverIDEDirectories = group.registerEvent(
                "leftover.ide.directories",
                EventFields.Long("size"),
                EventFields.Int("tools"),
                EventFields.Int("versions"),
            )
        }

        /**
         * Shares the object name UI with the counter group, but it lives under States and has its
         * own id, so the two do not clash.
         */
        object UI : FusGroup(
            "toolbox.ui.states",
            "The metric tracks various states of the UI, e.g., currently selected tab on the main page, etc. 💬 TBX-5621",
            2
        ) {
            /**
             * Accepts any constant of the Tab enum as the selected tab.
             */
            val tabs = group.registerEvent(
                "tabs.selected",
                EventFields.Enum("value", Tab::class.java),
            )

            /**
             * A single Boolean records whether the subscriptions section is expanded.
             */
            val availableSubscriptions = group.registerEvent(
                "available.subscriptions",
                EventFields.Boolean("section_expanded"),
            )
        }

        /**
         * Reports two independent Booleans, one per account kind.
         */
        object User : FusGroup(
            "toolbox.user.states",
            "The metric tracks various states of users, e.g., if user is authenticated or not, etc. 💬 TBX-4353",
            2
        ) {
            val authenticated = group.registerEvent(
                "user.authenticated",
                EventFields.Boolean("jba"),
                EventFields.Boolean("space"),
            )
        }

        /**
         * Uses the default version 1. It reports the installed plugin list through
         * InstalledPluginsList.
         */
        object Plugins : FusGroup(
            "toolbox.plugins.states",
            "The metric tracks various states related to installed plugins. 💬 TBX-12837"
        ) {
            val installedPlugins = group.registerEvent(
                "plugins.installed",
                FusFieldDescriptions::InstalledPluginsList
            )
        }

        /**
         * Holds environment-level and plugin-level statistics, each with its own field
         * description.
         */
        object RemoteDev : FusGroup(
            "toolbox.remdev.states",
            "The metric tracks various states of remote development, e.g., enabled plugins, environment counts per plugin, etc. 💬 TBX-12837",
            1
        ) {
            val environmentStatistics = group.registerEvent(
                "environment.statistics",
                FusFieldDescriptions::RemoteDevEnvironmentStatistics
            )

            val pluginStatistics = group.registerEvent(
                "plugin.statistics",
                FusFieldDescriptions::RemoteDevPluginStatistics
            )
        }

        /**
         * Like the counter list, it builds a new list per read and initializes each state group
         * object on first access. A state group missing from this list is not exposed through it.
         */
        val groups: List<EventLogGroup>
            get() = listOf(
                Common.group,
                OS.group,
                Settings.group,
                Storage.group,
                UI.group,
                User.group,
                Plugins.group,
                RemoteDev.group,
            )
    }
}
