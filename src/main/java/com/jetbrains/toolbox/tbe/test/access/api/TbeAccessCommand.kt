package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.serialization.Serializable


// Sealed base of the serializable command hierarchy; its serializer dispatches over the nested command classes.
@Serializable
sealed class TbeAccessCommand {
    /**
     * Triggers the Toolbox App to authorize the remote user on a given agent.
     *
     * @param connection The connection representing the agent to authorize.
     * @param accountData accountData of toolbox user to be used for login on agent
     */
    @Serializable
    data class AuthorizeOnAgent(
        val connection: Connection,
        val accountData: AccountData,
    ) : TbeAccessCommand()

    /**
     * Field-less commands are sent as just their type tag.
     */
    @Serializable
    data object AwaitJoinTBE : TbeAccessCommand()

    @Serializable
    data object CheckForUpdates : TbeAccessCommand()

    /**
     * Triggers the change of IDE update quality.
     *
     * @param id The ID of the IDE to change quality for.
     * @param updateFilter The new quality filter.
     */
    @Serializable
    data class ChangeIdeUpdateQuality(val id: IdeId, val updateFilter: UpdateFilter) : TbeAccessCommand()

	@Serializable
	data class CheckIfUpdateAvailable(val id: IdeId) : TbeAccessCommand()

	@Serializable
	data class CheckIfDowngradeAvailable(val id: IdeId) : TbeAccessCommand()

	@Serializable
	data object CheckIfJoinedTBE : TbeAccessCommand()

	@Serializable
	data object CheckIfToolboxVersionRestricted : TbeAccessCommand()

    /**
     * Clean up the download cache
     */
    @Serializable
    data class CleanUpDownloadCache(
        val force: Boolean,
    ) : TbeAccessCommand()

    /**
     * Collect the remote logs of a CodeCanvas dev environment
     */
    @Serializable
    data class CollectCodeCanvasRemoteLogs(
        val devEnvId: String,
        val backendChannelId: ChannelId,
    ) : TbeAccessCommand()

    @Serializable
    data object CompleteTechnicalOnboarding : TbeAccessCommand()

    @Serializable
    data class CreateCodeCanvasDevEnv(val templateId: String) : TbeAccessCommand()

    /**
     * Connection and ChannelId must also be serializable.
     */
    @Serializable
    data class CollectRemoteLogs(val connection: Connection, val backendChannelId: ChannelId) : TbeAccessCommand()

    @Serializable
    data class CreateRemoteSshEnvironment(val connection: Connection) : TbeAccessCommand()

    @Serializable
    data class DeleteCodeCanvasDevEnv(val devEnvId: String) : TbeAccessCommand()

    @Serializable
    data class Downgrade(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data object ForceLogsFlush : TbeAccessCommand()

    @Serializable
    data object GetAppState : TbeAccessCommand()


    @Serializable
    data class EnableStatistics(val enabled: Boolean)  : TbeAccessCommand()


    @Serializable
    data object ExitToolbox : TbeAccessCommand()


    @Serializable
    data class GetCodeCanvasLoginUrl(val host: String) : TbeAccessCommand()

    @Serializable
    data class GetCodeCanvasSshConnectionCommand(val devEnvId: String) : TbeAccessCommand()

    @Serializable
    data class GetCodeCanvasSshKeys(val devEnvId: String) : TbeAccessCommand()

    @Serializable
    data object GetHandledUrls : TbeAccessCommand()

    @Serializable
    data object GetDownloadCacheSize : TbeAccessCommand()

    @Serializable
    data object GetUserAgreementConfig : TbeAccessCommand()

    @Serializable
    data object GetUserAgreement : TbeAccessCommand()

    @Serializable
    data class GetInstalledIdeInfo(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data object GetInstalledPlugins : TbeAccessCommand()

    @Serializable
    data object GetToolboxInfo : TbeAccessCommand()

  @Serializable
  data object Healthcheck : TbeAccessCommand()

  @Serializable
  data class InstallCodeCanvasFrontend(val devEnvId: String, val remoteDevToolInfo: CodeCanvasRemoteDevToolInfo) : TbeAccessCommand()

  @Serializable
  data object HideWindow : TbeAccessCommand()

  @Serializable
  data class GetUserPreferences(val path: String, val key: String) : TbeAccessCommand()

    /**
     * Installs IDE on local instance of TBE.
     */
    @Serializable
    data class InstallIde(val id: IdeId, val version: String? = null) : TbeAccessCommand()

    /**
     * Installs IDE on remote instance of TBE described by [connection].
     */
    @Serializable
    data class InstallRemoteIde(
        val connection: Connection,
        val ideId: IdeId,
        val qualityName: String,
    ) : TbeAccessCommand()

    /**
     * Checks if CodeCanvas plugin is authorized.
     */
    @Serializable
    data object IsCodeCanvasPluginAuthorized : TbeAccessCommand()

    /**
     * Each subclass is encoded with its fully qualified class name as the type tag, so renaming or
     * moving one changes the wire format.
     */
    @Serializable
    public data class IsLocalToolRunning(public val id: IdeId) : TbeAccessCommand()

    @Serializable
    public data class IsRemoteToolRunning(
        public val connection: Connection,
        public val id: IdeId,
    ) : TbeAccessCommand()

    @Serializable
    public data object JoinTBE : TbeAccessCommand()

    @Serializable
    public data object LeaveTbe : TbeAccessCommand()

    @Serializable
    data class Login(val accountData: AccountData) : TbeAccessCommand()

    @Serializable
    data object Logout : TbeAccessCommand()

    @Serializable
    data object ListIdes : TbeAccessCommand()

    @Serializable
    data object ListInstalledIdes : TbeAccessCommand()

    @Serializable
    data class ListIdeVersions(val id: IdeId) : TbeAccessCommand()

  @Serializable
  data class OpenCodeCanvasFrontend(
    val devEnvId: String,
    val remoteDevToolInfo: CodeCanvasRemoteDevToolInfo,
  ) : TbeAccessCommand()

  @Serializable
  data class QueryCodeCanvasDevEnvStatus(
    val devEnvId: String,
  ) : TbeAccessCommand()

  @Serializable
  data class ResetSettings(
    val id: IdeId
  ) : TbeAccessCommand()

    @Serializable
    data class RunIde(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data class RunIdeInRemoteDev(val connection: Connection, val ideId: IdeId, val projectPath: String?) : TbeAccessCommand()

    @Serializable
    data object ShowWindow : TbeAccessCommand()

  @Serializable
  data class Update(val id: IdeId) : TbeAccessCommand()

  @Serializable
  data class StopCodeCanvasDevEnv(val devEnvId: String) : TbeAccessCommand()

  @Serializable
  data class UninstallIde(val id: IdeId) : TbeAccessCommand()

  /**
   * Update the Toolbox app with the given update filter
   */
  @Serializable
  data class UpdateToolbox(
    val feedSource: ToolFeedSource,
    val feedUrl: String,
    val updateFilter: UpdateFilter,
  ) : TbeAccessCommand()

  /**
   * Update the end user agreement
   */
  @Serializable
  data class UpdateUserAgreement(
    val agreement: TbeAccessCommandResult.EndUserAgreement,
  ) : TbeAccessCommand()
}
