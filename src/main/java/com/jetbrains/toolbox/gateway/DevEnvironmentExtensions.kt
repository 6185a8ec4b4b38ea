/*
 * Captures the current value of each of the environment's state flows in one snapshot.
 */
@file:JvmName("DevEnvironmentKt")

package com.jetbrains.toolbox.gateway

fun DevEnvironment.snapshot(): DevEnvironmentSnapshot = DevEnvironmentSnapshot(state.value, agentState.value, descriptionState.value, name.value)
