package com.jetbrains.toolbox.gateway.ssh.configImport;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Utility data class which groups found ssh configs by source
 */
public record ImportedSshConfigs(
        @NotNull String source,
        @NotNull String sourceLabel,
        @NotNull List<@NotNull ImportedSshConfig> configs
) {
}
