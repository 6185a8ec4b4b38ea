package com.jetbrains.toolbox.fus

@Suppress("unused")
object FusEnums {
  /**
   * Enums that override toString render as lowercase words with underscores turned into spaces, so
   * TOKEN prints "token". Renaming a constant changes that text.
   */
  enum class LoginMethod {
    URL,
    TOKEN;

    override fun toString() = toSpaceCase()
  }

  /**
   * These constants have no underscores, so only lowercasing applies: KWallet renders "kwallet"
   * and LibSecret renders "libsecret".
   */
  enum class KeychainBackend {
    KWallet,
    LibSecret,
    Fallback;

    override fun toString() = toSpaceCase()
  }

  enum class ToolboxSettingsField {
    AUTOUPDATE_TOOLBOX,
    AUTOUPDATE_ALL_TOOLS,
    START_MENU_SHORTCUT_ALL_TOOLS,
    GLOBAL_HOTKEY,
    /**
     * Renders "rollback", the same text as UISelectedItem.ROLLBACK.
     */
    ROLLBACK,
    AUTORUN,
    START_MENU_SHORTCUT,
    SHELL_SCRIPTS,
    CUSTOM_LOCATION,
    USE_BACKGROUND_EFFECTS,
    MULTIWINDOW_MODE;

    override fun toString() = toSpaceCase()
  }

  enum class ToolSettingsField {
    CUSTOM_SETTINGS_DIRECTORIES,
    RENAME_USAGES,
    EAP_ENABLED,
    RUN_AS_ADMIN,
    RUN_IN_SPLIT_MODE;

    override fun toString() = toSpaceCase()
  }

  enum class State {
    ENABLED,
    DISABLED;

    override fun toString() = toSpaceCase()

    companion object {
      // true maps to ENABLED and false to DISABLED, which render as "enabled" and "disabled".
      fun of(b: Boolean) = if (b) ENABLED else DISABLED
    }
  }

  enum class Uptime {
    LESS_THAN_MINUTE,
    LESS_THAN_TEN_MINUTES,
    LESS_THAN_SIX_HOURS,
    LESS_THAN_DAY,
    LESS_THAN_WEEK,
    MORE_THAN_WEEK;

    override fun toString() = toSpaceCase()

    companion object
  }

  /**
   * There is no toString override, so constants render by their declared names: "JBA", "TBE" and
   * mixed-case "Space" stay as written.
   */
  enum class Account {
    JBA, // Jetbrains Account.
    TBE, // Toolbox Enterprise.
    Space
  }

  enum class UIAction {
    ACTION, // Used for events where the action is not more specifically defined, e.g. "double action" buttons.
    ADD,
    CANCEL,
    CHANGE_LANGUAGE,
    CHANGE_REGION, //regional pricing
    CLOSE, //Use this when the user actively initiates the closing of a modal window or closes the UI with OS buttons.
    DELETE,
    EXPAND_SECTION, // For when the user expanding collapsed UI sections. Ex: Tool Settings Panel section expanding
    INSTALL,
    INSTALL_ONE_MORE_INSTANCE,
    INSTALL_AN_UNMANAGED_INSTANCE, // For when the user installs an unmanaged external instance.
    LAUNCH,
    LOG,
    LOGIN,
    LOGOUT,
    OK,
    OPEN,
    REGISTER,
    REMOVE,
    REORDER,
    RESTART,
    SEARCH, // For when the user activates global search, see also SEARCH_ACTIVATION
    SEARCH_ACTIVATION, // For when the user focuses in the search bar, see also SEARCH.
    SHOW,
    SKIP,
    SWITCH, // For activating/deactivating toolbox settings items.
    TROUBLESHOOT,
    UNINSTALL,
    UPDATE,
    UPDATE_ALL;

    override fun toString() = toSpaceCase()
  }

  enum class UIGenerator {
    MOUSE,
    KEYBOARD,
    HOTKEY,
    USER_INPUT,
    WINDOW_ACTIVATION;

    override fun toString() = toSpaceCase()
  }

  enum class UISource {
    TOOL_TAB,
    TOOL_SETTINGS,
    TOOLBOX_SETTINGS,
    HEADER,
    TOOL_OVERVIEW,
    TOOL_VERSIONS,
    OTHER_VERSIONS,
    SERVICE_TAB,
    SERVICE_OVERVIEW,
    REMOTE_PROVIDER_VIEW,
    REMOTE_ENVIRONMENT_VIEW;

    override fun toString() = toSpaceCase()
  }

  enum class UITab {
    OVERVIEW,
    VERSIONS,
    SETTINGS,
    ABOUT;

    override fun toString() = toSpaceCase()
  }

  enum class UISelectedItem {
    ROLLBACK,
    INSTALL_SKIPPED,
    SETTINGS,
    UNINSTALL,
    SHOW,
    UPDATE,
    SKIP_UPDATE,
    DOWNGRADE,
    CONFIGURE_RESHARPER,
    SHUTDOWN,
    OTHER_VERSIONS,
    RUN_AS_ADMIN,
    RUN_AS_USER,
    RUN_IN_REGULAR_MODE,
    RUN_IN_SPLIT_MODE,
    REMOVE,
    WHATS_NEW,
    DOWNLOAD_LOCAL,
    INSTALL_AN_UNMANAGED_INSTANCE; // For when the user installs an unmanaged external instance.

    override fun toString() = toSpaceCase()
  }

  enum class NotificationType {
    CLOSE_IDES_PROMPT,
    COMPATIBILITY_ISSUES_NOTIFICATION,
    EDIT_PROXY_SETTINGS_PROMPT,
    PROGRESS_ERROR_PROMPT,
    UNINSTALL_CONFIRMATION,
    UNINSTALL_FEEDBACK_PROMPT,
    UNTRUSTED_CERTIFICATE_PROMPT,
    PLUGIN_INSTALL_VIA_LINK;

    override fun toString() = toSpaceCase()
  }

  enum class ToolType{
    INSTALLED,
    MANUALLY_INSTALLED,
    CHILD_INSTALLED;

    override fun toString() = toSpaceCase()
  }

  /**
   * The default toString applies, so values render in upper case with underscores, e.g.
   * "TOOL_DOWNLOAD", unlike the space-case enums.
   */
  enum class StepName {
    CHECK_UPDATES,
    IDES_CONFIGURATOR,
    IDES_PLUGINS_UPDATE,
    TOOL_DOWNLOAD,
    PATCH_DOWNLOAD,
  }

  enum class StepStatus {
    SUCCESS,
    FAILED,
    CANCELLED
  }

  enum class SelfSettingsSection {
    CONFIGURATION,
    TOOLS,
    PROXY,
    ADVANCED,
    INTERNAL;

    override fun toString() = toSpaceCase()
  }

  enum class EducationalToolInstallation {
    FOUND,
    INSTALLED,
    FAILED_TO_INSTALL;

    override fun toString() = toSpaceCase()
  }

  /*** Remote Dev Related Enums ***/

  enum class RemoteDevConnectionType {
    /**
     * The remote dev enums keep their default names, so HOST_ACCESS renders "HOST_ACCESS", not
     * "host access".
     */
    UNKNOWN,
    SSH,
    HOST_ACCESS,
    AGENT_CONNECTION
  }

  enum class RemoteDevDisconnectionCause {
    USER,
    USER_RECONNECT,
    PLUGIN,
    IDLE,
    ERROR;
  }

  enum class RemoteDevEnvironmentConnectionError {
    UNSPECIFIED,
    CANCELLED,

    // Common errors:
    CONNECTION_REFUSED,
    CONNECTION_TIMEOUT,
    HOST_UNREACHABLE,
    UNRESOLVED_HOSTNAME,
    TIMEOUT,

    NO_DISK_SPACE,

    // SSH-specific errors:
    SSH_AUTH_ISSUE,
    SSH_GENERIC_ISSUE,
    SSH_TOO_WIDE_PERMISSIONS,
    SSH_INACCESSIBLE_FILE,
    SSH_HOST_KEY_VERIFICATION_FAILED,
    SSH_AGENT_CONFLICT,

    // Agent-specific errors:
    AGENT_UPLOAD_ISSUE,
    AGENT_UNTAR_ISSUE,
    AGENT_DOWNLOAD_ISSUE,
    AGENT_LAUNCH_ISSUE,
    AGENT_SELF_CHECK_FAILED,
    INCOMPATIBLE_AGENT,
    AGENT_ISSUE,
    JAVA_MISSING,
  }

  /**
   * Space case applies here, so AI_CHAT renders "ai chat".
   */
  enum class ReportedWindow {
    MAIN_WINDOW,
    WIDGET,
    QUICK_ACCESS,
    AI_CHAT;

    override fun toString() = toSpaceCase()
  }

  enum class TrayIconActions {
    SINGLE_CLICK,
    CONTEXT_OPEN_APP,
    CONTEXT_OPEN_WIDGET,
    CONTEXT_OPEN_QUICK_ACCESS,
    CONTEXT_OPEN_SETTINGS,
    CONTEXT_QUIT;

    override fun toString() = toSpaceCase()
  }

  enum class GlobalShortcutActions {
    SHOW_WIDGET,
    SHOW_QUICK_ACCESS;

    override fun toString() = toSpaceCase()
  }
}
