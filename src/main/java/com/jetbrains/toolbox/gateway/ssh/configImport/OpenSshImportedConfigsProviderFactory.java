/*
 * Factory that builds an ImportedSshConfigProvider for the given user name.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport;

import org.jetbrains.annotations.NotNull;

public interface OpenSshImportedConfigsProviderFactory {
    @NotNull
    ImportedSshConfigProvider create(@NotNull String userName);
}
