package com.jetbrains.toolbox.gateway;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProjectStub {
    @NotNull String getName();

    @NotNull String getDescription();

    @NotNull String getProductCode();

    @NotNull String getBuildNumber();

    @NotNull String getProjectPath();

    /**
     * @return the path to the IDE to be checked against remote, can be null
     */
    @Nullable
    default String getIdePath() {
        // Implementations that don't override this report no IDE path, so callers must handle
        // null.
        return null;
    }
}
