/*
 * Reads a classpath resource fully into bytes, closing the stream afterwards.
 */
package org.jetbrains.crystal.theme

object CrystalTypographyFontsLoader {
    fun loadFontFromResources(resource: String): ByteArray {
        val fontStream = javaClass.classLoader.getResourceAsStream(resource)
        return fontStream.use { it.readAllBytes() }
    }
}
