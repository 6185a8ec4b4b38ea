/*
 * Converts between Toolbox settings or disk-usage types and their network DTO forms, in both
 * directions. The pairs covered are HTTP logging verbosity, leftover tools and tinylog logging
 * levels. Each public static method forwards its argument to the matching DtoMappers__…Kt class
 * and returns that result unchanged, so all conversion rules live in those classes.
 */
package com.jetbrains.toolbox.agent.network.mappers;

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto;
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto;
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto;
import com.jetbrains.toolbox.diskUsage.LeftoverTool;
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Level;

/**
 * Holds no fields, so calls can be made in any order and share nothing.
 */
public final class DtoMappers {
    @NotNull
    public final static HttpLoggingVerbosityDto toDto(@NotNull HttpLoggingVerbosity $this$toDto) {
        return DtoMappers__HttpLoggingVerbosityMappersKt.toDto($this$toDto);
    }

    @NotNull
    public final static HttpLoggingVerbosity toVerbosity(@NotNull HttpLoggingVerbosityDto $this$toVerbosity) {
        return DtoMappers__HttpLoggingVerbosityMappersKt.toVerbosity($this$toVerbosity);
    }

    @NotNull
    public final static LeftoverToolDto toDto(@NotNull LeftoverTool $this$toDto) {
        return DtoMappers__LeftoverToolMappersKt.toDto($this$toDto);
    }

    @NotNull
    public final static LeftoverTool toLeftoverTool(@NotNull LeftoverToolDto $this$toLeftoverTool) {
        return DtoMappers__LeftoverToolMappersKt.toLeftoverTool($this$toLeftoverTool);
    }

    /**
     * The three toDto overloads are chosen by argument type. This one turns a tinylog Level into a
     * LoggingLevelDto, and toLoggingLevel goes the other way.
     */
    @NotNull
    public final static LoggingLevelDto toDto(@NotNull Level $this$toDto) {
        return DtoMappers__LoggingLevelMappersKt.toDto($this$toDto);
    }

    @NotNull
    public final static Level toLoggingLevel(@NotNull LoggingLevelDto $this$toLoggingLevel) {
        return DtoMappers__LoggingLevelMappersKt.toLoggingLevel($this$toLoggingLevel);
    }
}
