package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
data class AccountData(
    val jbaLogin: String,
    val password: String,
    val email: String,
) {
    // Masks the password, showing only its first and last characters.
    override fun toString(): String {
        // The mask is always eight asterisks, hiding the real length; a one-character password
        // prints that character twice.
        return "AccountData(jbaLogin='$jbaLogin', password='${password.first()}********${password.last()}', email='$email')"
    }
}
