/*
 * Asynchronous contract that registers a list of tool paths for one environment id; the wildcard
 * future only signals completion or failure.
 */
package com.jetbrains.toolbox.gateway;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public interface ToolPathRegisterService {

    @NotNull
    CompletableFuture<?> registerToolPaths(@NotNull String environmentId, @NotNull List<@NotNull String> pathsToTools);
}
