/*
 * Stores the IDE user's account id and token in Java preferences, and keeps the chosen UI region
 * both in memory and in those preferences. The region is exposed as a StateFlow. Reads and writes
 * of the stored region run as coroutines in the injected scope, while the user id calls write
 * synchronously.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.i18n.UIRegion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class IntellijPreferenceManager(private val coroutineScope: CoroutineScope) {

    /**
     * Starts as NOT_SPECIFIED and stays that way until the read launched in init completes.
     */
    private val _region = MutableStateFlow(UIRegion.NOT_SPECIFIED)
    val region: StateFlow<UIRegion> = _region.asStateFlow()

    init {
        doRefreshRegion()
    }

    /**
     * The account id and token are written and removed together under their encoded keys.
     */
    fun setIntelliJUserId(accountUid: String, idToken: String) {
        JavaPreferences.writeEncodedJavaPreference(JavaPreferences.userIdKeyName, accountUid)
        JavaPreferences.writeEncodedJavaPreference(JavaPreferences.idTokenKeyName, idToken)
    }

    fun removeIntelliJUserId() {
        JavaPreferences.removeEncodedJavaPreference(JavaPreferences.userIdKeyName)
        JavaPreferences.removeEncodedJavaPreference(JavaPreferences.idTokenKeyName)
    }

    fun updateRegion(region: UIRegion) {
        // The flow updates at once, but persisting happens later in the scope, so the stored value
        // can lag behind.
        _region.value = region
        coroutineScope.launch { writeRegion(region) }
    }

    fun refreshRegion() {
        doRefreshRegion()
    }

    private fun doRefreshRegion() {
        // Replaces the in-memory region with whatever is stored and discards the current value.
        coroutineScope.launch { _region.value = readRegion() }
    }

    private fun readRegion(): UIRegion {
        return UIRegion.fromCode(JavaPreferences.read("region", "code"))
    }

    private fun writeRegion(region: UIRegion) {
        // NOT_SPECIFIED is persisted by deleting the key instead of writing a code.
        if (region == UIRegion.NOT_SPECIFIED) {
            JavaPreferences.remove("region", "code")
        } else {
            JavaPreferences.write("region", "code", region.regionCode)
        }
    }
}
