/*
 * Models every outcome a Toolbox Enterprise test access command can return as a closed,
 * kotlinx-serializable set of variants, so the result can be encoded and decoded polymorphically
 * and callers can branch on the subtype with an exhaustive when. Simple variants wrap one value,
 * and richer ones bundle tool, IDE, account or agreement data.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Result of a Toolbox Enterprise test access command.
 */
@Serializable
sealed class TbeAccessCommandResult {
    /**
     * Carries only a text reason; no error code or exception is kept.
     */
    @Serializable
    data class Failed(val reason: String) : TbeAccessCommandResult()

    /**
     * A singleton with no payload, for commands whose success needs no data.
     */
    @Serializable
    data object Ok : TbeAccessCommandResult()

    @Serializable
    data class ListOfStrings(val list: List<String>) : TbeAccessCommandResult()

    @Serializable
    data class Bool(val value: Boolean) : TbeAccessCommandResult()

    /**
     * The value is nullable, so a command can report success with no number.
     */
    @Serializable
    data class LongValue(val value: Long?) : TbeAccessCommandResult()

    @Serializable
    data class LocalToolInfo(
        val vmOptionPath: String?,
        val configPath: String?,
        val installationPath: String,
        val buildNumber: String
    ) : TbeAccessCommandResult()

    @Serializable
    data class ToolVersion(
        val toolName: String,
        val versionName: String,
        val buildNumber: BuildNumber,
        val ordinalBuildNumber: BuildNumber?,
    ) : TbeAccessCommandResult()

    // Not a result on its own; describes one side of RemoteDevToolsInfo
    @Serializable
    data class ToolInfo(
        val id: IdeId,
        val version: String,
        val installationPath: String,
        val channelId: String,
        val defaultConfigDir: String
    )

    /**
     * Pairs two ToolInfo records, which are serialized inline as nested objects.
     */
    @Serializable
    data class RemoteDevToolsInfo(
        val backend: ToolInfo,
        val frontend: ToolInfo
    ) : TbeAccessCommandResult()

    @Serializable
    data class EuaConfigData(
        val config: EuaConfig
    ) : TbeAccessCommandResult()

    /**
     * Both fields are mutable and default to null, so an empty instance can be built and filled in
     * afterwards.
     */
    @Serializable
    data class EndUserAgreement(
        var accepted: Boolean? = null,
        var lastAccepted: BuildNumber? = null
    ) : TbeAccessCommandResult()

    /**
     * Okio Path has no built-in serializer, so OkioPathSerializer is named here explicitly.
     */
    @Serializable
    data class LogsPath(
        @Serializable(with = OkioPathSerializer::class) val path: Path,
    ) : TbeAccessCommandResult()

    @Serializable
    data class AvailableIdes(
        val ides: List<Ide>,
    ) : TbeAccessCommandResult()

    @Serializable
    data class IdeVersions(
        val versions: List<VersionInfo>,
    ) : TbeAccessCommandResult()

    /**
     * The active account is nullable, so the state can be reported when no account is active.
     */
    @Serializable
    data class AppState(
        val globalState: GlobalState,
        val activeAccount: EnterpriseAccount?,
    ) : TbeAccessCommandResult()

    @Serializable
    data class InstalledIdes(
        val ides: List<Ide>,
    ) : TbeAccessCommandResult()

    @Serializable
    data class CodeCanvasDevEnvCreationResult(
        val devEnvId: String,
        val productCode: String,
        val ideBuild: String,
    ) : TbeAccessCommandResult()
}
