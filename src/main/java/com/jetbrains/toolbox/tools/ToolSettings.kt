package com.jetbrains.toolbox.tools

/**
 * The settings of one installed tool as the tool settings screen shows them: its names, automatic
 * updates (locked when the organisation forces them), the release quality to update to, whether
 * it keeps to its major version, its folder, split mode, IntelliJ options and shell script.
 */
data class ToolSettings(
    val channelName: String,
    val installUpdateAutomatically: LockableValue<Boolean>,
    override val customName: String?,
    val updateToOptions: List<UpdateOption>,
    val selectedUpdateToOption: Int,
    val keepUsingVersionToggle: Boolean,
    val keepUsingVersionName: String?,
    val installLocation: InstallLocation,
    val runInSplitMode: Boolean?,
    val intelliJOptions: IntelliJOptions?,
    val shellScript: ShellScript?,
) : HasCustomName
