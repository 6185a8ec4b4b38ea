package org.jetbrains.crystal

private object LocalExternalResourceLoader : ExternalResourceLoader {
    override suspend fun load(url: String): ByteArray {
        // Returns an empty array for every URL; nothing is loaded.
        return byteArrayOf()
    }
}
