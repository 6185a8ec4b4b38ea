package com.jetbrains.toolbox.gateway.ssh.configImport;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Results come grouped by source; the returned list is never null, possibly empty.
 */
public interface ImportedSshConfigProvider {
    /**
     * May throw exceptions in case the configuration could not be loaded. To print a proper error message override
     * [Throwable.getMessage] in the exception object
     */
    @NotNull
    List<ImportedSshConfigs> getImportedSshConfigs();
}
