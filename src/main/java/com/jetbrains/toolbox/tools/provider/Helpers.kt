/*
 * Reads metadata files from a tool installation: a JSON product description, and a build text file
 * split into a product code and a build number.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.ProductInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Lenient decoding that ignores unknown keys, so extra JSON fields don't make parsing fail.
 */
private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
/**
 * Returns null when the file is absent or when reading or decoding throws; decoding failures are
 * logged as warnings.
 */
fun readProductInfo(fileSystem: FileSystem, path: Path): ProductInfo? {
    if (!fileSystem.exists(path)) return null
    return try {
        fileSystem.read(path) {
            json.decodeFromBufferedSource<ProductInfo>(this)
        }
    } catch (ex: Exception) {
        Logger.warn(ex, "Unable to parse $path")
        null
    }
}

fun readBuildTxt(fileSystem: FileSystem, path: Path): Pair<IntelliJProductCode, BuildNumber>? {
    if (!fileSystem.exists(path)) return null
    return fileSystem.read(path) {
        // Splits at the first dash only, so "IU-233.1234" yields code "IU" and build "233.1234";
        // text without a dash yields null.
        readUtf8().split("-", limit = 2).let { chunks ->
            if (chunks.size != 2) return@read null
            IntelliJProductCode(chunks[0]) to BuildNumber(chunks[1])
        }
    }
}
