package com.jetbrains.toolbox.project

/**
 * Exception that should be thrown when the required tool (IDE)
 * for a given project is not installed.
 * @param toolName the name of the tool
 */
class ToolNotInstalledException(val toolName: String) :
    IllegalStateException("Tool $toolName is not installed, can't launch project")
