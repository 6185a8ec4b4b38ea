package com.jetbrains.toolbox.installCommands

data class ToolInstallDescriptor(
    /**
     * Tool or plugin id
     */
    private val id: String,

    private val version: String,

    /**
     * Whether the tool should be launched after installation
     */
    private val launch: Boolean
) {
    companion object {
        /**
         * Missing "id" or "v" throws on the non-null casts; a missing or null "l" means false.
         */
        fun fromMap(map: Map<String, Any?>): ToolInstallDescriptor {
            val id = map["id"] as String
            val version = map["v"] as String
            val launch = (map["l"] as Boolean?) ?: false
            return ToolInstallDescriptor(id, version, launch)
        }
    }
}
