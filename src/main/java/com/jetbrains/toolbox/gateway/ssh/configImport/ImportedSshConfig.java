package com.jetbrains.toolbox.gateway.ssh.configImport;

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo;
import com.jetbrains.toolbox.gateway.ProjectStub;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @param id              serves for identification of the config. Usually equals [sshConnectionInfo.getHost()]
 * @param alias           human-defined ssh host alias. Usually equals [id] or null
 * @param sshConnectionInfo info about the target host
 * @param recentProjects  projects, which have been opened earlier on this config should be returned in descending order
 */
public record ImportedSshConfig(
        @NotNull String id,
        @Nullable String alias,
        @NotNull SshConnectionInfo sshConnectionInfo,
        @NotNull List<@NotNull ProjectStub> recentProjects
) {
}
