/*
 * Maps the operating-system names used in the feed to enum entries and back.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RemoteOs {
    @SerialName("mac")
    MacOs,

    @SerialName("windows")
    Windows,

    @SerialName("linux")
    Linux;

    // Read from this entry's @SerialName annotation
    val serialName: String by lazy {
        // Looked up by reflection once per entry and then cached, so Windows yields "windows".
        javaClass.getField(name).getAnnotation(SerialName::class.java).value
    }
}
