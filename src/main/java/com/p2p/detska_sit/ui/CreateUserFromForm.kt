/*
 * Sends seven form values to createUser in that order and then clears the text fields, but only if
 * the call returns without throwing.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

suspend fun createUserFromForm(client: ApiClient, username: MutableState<String>, firstName: MutableState<String>, lastName: MutableState<String>, email: MutableState<String>, role: MutableState<String>, password: MutableState<String>, schoolId: MutableState<String>) {
    client.createUser(username.value, firstName.value, lastName.value, email.value, role.value, password.value, schoolId.value)
    username.value = ""
    firstName.value = ""
    lastName.value = ""
    email.value = ""
    // Role and schoolId are not reset here, so they keep their current values after a successful
    // create.
    password.value = ""
}
