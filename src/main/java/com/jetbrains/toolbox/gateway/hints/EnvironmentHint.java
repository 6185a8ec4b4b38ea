package com.jetbrains.toolbox.gateway.hints;

import com.jetbrains.toolbox.gateway.ProjectStub;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Used to receive hints about remote environment configuration
 */
public interface EnvironmentHint {

    /**
     * Unique id (stemming from source)
     */
    @NotNull
    String getId();

    @NotNull
    String getName();

    @NotNull
    String getDescription();

    /**
     * EnvironmentId given by the provider
     */
    @NotNull String getEnvironmentId();

    /**
     * Source that provided this hint
     */
    @NotNull String getSource();

    /**
     * Must never be null; a hint without projects returns an empty list, and its elements are
     * non-null too.
     */
    @NotNull
    List<@NotNull ProjectStub> getProjectStubs();

    void accept();

    void reject();

}
