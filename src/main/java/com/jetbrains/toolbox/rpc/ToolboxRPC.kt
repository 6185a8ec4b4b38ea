/*
 * An empty abstract base class with a no-argument constructor.
 */
package com.jetbrains.toolbox.rpc

abstract class ToolboxRPC()
