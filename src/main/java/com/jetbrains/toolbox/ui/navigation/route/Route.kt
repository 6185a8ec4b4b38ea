/*
 * Lists the route names used by the navigation code, with a nested enum of parameter names.
 */
package com.jetbrains.toolbox.ui.navigation.route

/**
 * Each entry's name and ordinal come from its declaration, so renaming or reordering entries
 * changes them for any code relying on valueOf, name or ordinal.
 */
enum class Route {
  Main,
  Settings,
  InstalledTool,
  NewAvailableTool,
  NewToolVersions,
  ThirdParty,
  KitchenSink,
  Recents,
  EndUserAgreement,
  LicenseAgreement,
  ProposeEnterpriseConfig,
  WhatsNewInAvailableTool,
  WhatsNewInInstalledTool,
  WhatsNewInApp,
  WhatsNewInCurrentApp,
  LeftoverIDEDirectories,
  FrontendToolsCleanup,
  ServiceOverview,
  ModalAction,
  Onboarding,
  Plugins,
  AvailablePlugin,
  Welcome,
  TestWhatsNew,
  RemoteDevProvider,
  RemoteDevEnvironment,
  Subscription,
  Rhizome,
  /**
   * The semicolon is required because the enum body goes on to declare a nested class after its
   * entries.
   */
  ;

  enum class Parameters {
    Tab,
    NavigateBackOnLogin,
    ProviderId,
    ChannelId,
    EnvironmentId,
    ToolName,
    ToolId,
    BuildId,
    VersionName,
    LicenseAgreementContent,
    LicenseAgreementRequired,
    ConfigUrl,
    JoinAfter,
    DisplayForUpdate,
    ServiceId,
    NameAndVersion,


    WhatsNewContent,
    WhatsNewLinkUrl,
    WhatsNewLinkText,
    Message,
    InitialExpanded,
    PluginId,

    SubscriptionId,
    RhizomeId
  }
}
