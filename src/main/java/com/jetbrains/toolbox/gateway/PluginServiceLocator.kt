package com.jetbrains.toolbox.gateway

private const val STACKTRACE_DEPTH = 2
