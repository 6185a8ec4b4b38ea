/*
 * Empty generic marker interface whose ToolId parameter is contravariant (in).
 */
package com.jetbrains.toolbox.tools

interface ToolStatusProvider<in ToolId: Any, ToolStatus: Any>
