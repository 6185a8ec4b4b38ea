/*
 * Contract for handing a whole list of environment hints over in one call.
 */
package com.jetbrains.toolbox.gateway.hints;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface EnvironmentHintService {
    void setEnvironmentHints(@NotNull List<@NotNull EnvironmentHint> hints);
}
