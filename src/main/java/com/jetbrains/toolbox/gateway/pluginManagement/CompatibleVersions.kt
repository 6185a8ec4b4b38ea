package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber

/** The newest plugin API a plugin may declare: the one this build provides. */
val maximumCompatibleVersion: BuildNumber = Build.pluginApiVersion

/** The oldest plugin API still served: the first of the current major version. */
val minimumCompatibleVersion: BuildNumber = BuildNumber("${Build.pluginApiVersion.components[0]}.0.0")
