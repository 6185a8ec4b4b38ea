package com.jetbrains.toolbox.tools.model

/**
 * Declares no members, so implementing it requires no methods.
 */
interface ChannelExtension {
}

/**
 * Modifies the matching extension.
 *
 * If there is no such extension it has no effect
 */
inline fun <reified E : ChannelExtension> Channel.withModifiedExtension(block: (E) -> E): Channel {
    @Suppress("UNCHECKED_CAST")
    return this.copy(
        extensions = this.extensions
            .map {
                // Every extension of type E, including subtypes, goes through block, not only the
                // first; order is kept.
                if (it is E)
                    block(it)
                else
                    it
            }
    )
}


/**
 * Adds the extension if absent
 *
 * If extension is present does nothing
 */
inline fun <reified E : ChannelExtension> Channel.withAddedExtensionIfAbsent(block: () -> E): Channel {
    // block runs only when no E is present; otherwise the same instance is returned.
    if (this.extensions.any { it is E }) {
        return this
    }
    else {
        return this.copy(
            extensions = this.extensions.plus(block())
        )
    }
}
/**
 * Adds or modifies the extension
 *
 * If extension is present modifies it otherwise adds it
 */
inline fun <reified E : ChannelExtension> Channel.withExtension(block: (E?) -> E): Channel {
    if (this.extensions.any { it is E }) {
        return this.withModifiedExtension<E>(block)
    }
    else {
        // block sees null only here; the new extension goes last.
        return this.copy(
            extensions = this.extensions.plus(block(null))
        )
    }
}

/**
 * Removes the matching extension.
 *
 * If there is no such extension it has no effect
 */
inline fun <reified E : ChannelExtension> Channel.withoutExtension(): Channel {
    return this.copy(
        extensions = this.extensions
            .filter { it !is E }
    )
}
