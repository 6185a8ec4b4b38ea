/*
 * Declares an interface with no members, so it only marks implementing types.
 */
package com.jetbrains.toolbox.tools.model

interface OsIntegration
