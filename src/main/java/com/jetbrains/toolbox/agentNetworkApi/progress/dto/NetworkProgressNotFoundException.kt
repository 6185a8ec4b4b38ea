/*
 * Argument-free exception whose message is always fixed, so it carries no id or cause.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress.dto

class NetworkProgressNotFoundException : Exception("Progress not found")
