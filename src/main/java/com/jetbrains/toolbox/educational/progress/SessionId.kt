package com.jetbrains.toolbox.educational.progress

@JvmInline
value class SessionId private constructor(val value: String) {
    companion object {
        /**
         * With the constructor private, every id goes through from, so NULL is the only empty id.
         */
        val NULL = SessionId("")

        // Missing or empty ids map to NULL
        fun from(id: String?): SessionId = if (id.isNullOrEmpty()) NULL else SessionId(id)
    }
}
