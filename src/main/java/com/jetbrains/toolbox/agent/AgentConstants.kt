/*
 * Holds one shared string constant in a singleton object.
 */
package com.jetbrains.toolbox.agent

object AgentConstants {
    /**
     * Declared as a plain val rather than const, so callers read it through a getter.
     */
    val NO_AUTH_MSG = "NAUTH"
}
